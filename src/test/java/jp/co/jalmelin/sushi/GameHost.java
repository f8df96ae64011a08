package jp.co.jalmelin.sushi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.FacebookGraph;
import com.facebook.Session;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import outsidehosts.OutsideServers;

/**
 * Does the host's part for the tests and the start example: the device and its installer, the
 * outside servers, and the native game's side of the bridge.
 */
public class GameHost {
	private static final Set<Integer> readReplies = new HashSet<Integer>();

	/** A device as the game is installed on it: signed, Google Play services present, the expansion file in place. */
	public static void prepareDevice(boolean expansionFile, boolean playServices) throws Exception {
		OutsideServers.start();
		OutsideServers.reset();
		FacebookGraph.reset();
		IabHelper.storeCatalogue.clear();
		IabHelper.ownedPurchases.clear();
		Session.setActiveSession(null);
		ReflectionHelpers.<List<?>>getStaticField(Session.class, "callbacks").clear();
		ReflectionHelpers.setStaticField(FileHelper.class, "applicationDirectory", null);
		ReflectionHelpers.setStaticField(FacebookHelper.class, "pendingAction", null);
		ReflectionHelpers.setStaticField(FacebookHelper.class, "isOpening", false);
		ReflectionHelpers.setStaticField(FacebookHelper.class, "permissionRequesting", false);
		MainActivity.initialURLScheme = "";
		CheckRooted.isRooted = true;
		GCMHelper.gcmId = "";
		readReplies.clear();
		for (int i = 0; i < AndroidNDKHelper.getReplies().size(); i++) {
			readReplies.add(i);
		}

		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo("jp.co.jalmelin.sushi").signatures = new Signature[] { new Signature("30820122") };
		if (playServices) {
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			gms.applicationInfo = new ApplicationInfo();
			gms.applicationInfo.packageName = gms.packageName;
			shadowOf(pm).installPackage(gms);
		} else {
			shadowOf(pm).deletePackage("com.google.android.gms");
		}
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		if (expansionFile) {
			File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/jp.co.jalmelin.sushi/main.1.jp.co.jalmelin.sushi.obb");
			obb.getParentFile().mkdirs();
			obb.createNewFile();
		}
	}

	/** Starts MainActivity as Android starts it, through onResume. */
	public static ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	public static MainActivity start() throws Exception {
		prepareDevice(true, true);
		return launch(new Intent(Intent.ACTION_MAIN)).get();
	}

	/** What the native game does: a call through the bridge. */
	public static void call(String method, JSONObject params) {
		AndroidNDKHelper.RecieveCppMessage(method, params);
		idle();
	}

	public static void call(String method, String json) throws Exception {
		call(method, new JSONObject(json));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 10 s for background work to make the condition true. */
	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int tries = 0; tries < 500; tries++) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** The next unread reply under that category, waiting for background work; null after 4 s. */
	public static JSONObject reply(long category) throws InterruptedException {
		for (int tries = 0; tries < 200; tries++) {
			idle();
			List<Object[]> replies = AndroidNDKHelper.getReplies();
			for (int i = 0; i < replies.size(); i++) {
				if (!readReplies.contains(i) && Long.valueOf(category).equals(replies.get(i)[0])) {
					readReplies.add(i);
					return (JSONObject) replies.get(i)[1];
				}
			}
			Thread.sleep(20);
		}
		return null;
	}
}
