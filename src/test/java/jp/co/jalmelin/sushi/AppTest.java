/*
 * Robolectric tests that launch MainActivity through GameHost and check what the game sees: JSON
 * replies fetched by event id, started intents, scheduled alarms, notifications, dialogs and
 * views. Each test begins with GameHost.start, prepareDevice or launch. Background work is awaited
 * with GameHost.idle, waitUntil or a short sleep. The helpers at the end compute the SHA-1 hex
 * used for expected ids and search the view tree.
 */
package jp.co.jalmelin.sushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import outsidehosts.OutsideServers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void J01_startSetsUpTheGameAndSendsOwnedPurchases() throws Exception {
		GameHost.prepareDevice(true, true);
		// A purchase already owned through the billing helper, which start is expected to report.
		Purchase owned = new Purchase("{\"productId\":\"gem_equip\",\"orderId\":\"GPA.1\",\"purchaseTime\":5,\"purchaseState\":0}", "sig");
		IabHelper.ownedPurchases.put("gem_equip", owned);
		MainActivity activity = GameHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sushitama://open?i=AB12"))).get();

		// This reply is expected to carry status 0 and the owned purchase's orderId under
		// "identifire".
		JSONObject inventory = GameHost.reply(608695143L);
		assertEquals(0, inventory.getInt("status"));
		assertEquals("GPA.1", inventory.getJSONArray("purchases").getJSONObject(0).getString("identifire"));
		assertTrue(findView(activity.getWindow().getDecorView(), Cocos2dxGLSurfaceView.class));
		assertEquals("sushitama://open?i=AB12", MainActivity.initialURLScheme);
		assertNotNull(activity.ndkReciever);
	}

	@Test
	public void J02_withoutExpansionFileTheRefusedDownloadEndsInTheErrorDialog() throws Exception {
		GameHost.prepareDevice(false, true);
		// Built by hand so the activity can be started but not resumed while the licence check
		// answers.
		ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		MainActivity activity = controller.create().start().get();
		GameHost.idle();
		// The licence answer waits while the activity is not resumed; the download view shows.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("download"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(findView(activity.getWindow().getDecorView(), Cocos2dxGLSurfaceView.class));

		// Resuming delivers the held failure: the download view goes, the failed_obb dialog
		// appears, and its OK button finishes the activity.
		controller.resume();
		GameHost.idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("download"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.failed_obb), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void J03_firstLaunchAsksTheAdNetworkOnce() throws Exception {
		GameHost.prepareDevice(true, true);
		// Gives this app a landing page in the test's server map.
		OutsideServers.landingUrls.put("sushitama", "http://landing.example/welcome");
		final MainActivity activity = GameHost.launch(new Intent(Intent.ACTION_MAIN)).get();

		// The landing page opens asynchronously, so the test polls until some activity has been
		// started.
		assertTrue(GameHost.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		assertEquals(Uri.parse("http://landing.example/welcome"), shadowOf(activity).getNextStartedActivity().getData());
		String query = OutsideServers.adRequests.get(0);
		// The ad query is expected to carry the OS release, app version 1.0, and the SHA-1 of the
		// MAC address as uid.
		assertTrue(query, query.contains("os_version=" + Build.VERSION.RELEASE + "&app_version=1.0&uid=" + sha1(SystemHelper.getMacAddress())));
		assertTrue(new File(activity.getFilesDir(), ".first").exists());

		// A second launch, with the .first marker now in place, should send no new ad request. The
		// sleep gives any request time to be recorded.
		GameHost.launch(new Intent(Intent.ACTION_MAIN));
		Thread.sleep(300);
		assertEquals(1, OutsideServers.adRequests.size());
	}

	@Test
	public void J04_shakeRepliesAndNeedsSeveralJoltsWithinASecond() throws Exception {
		GameHost.start();
		SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// At 30 m/s² each reading is about 3.06 g. These four jolts are 0.8 s apart, so no three
		// fit in one second and no shake is reported.
		long[] slowJolts = { 0, 800000000L, 1600000000L, 2400000000L };
		for (long t : slowJolts) {
			jolt(sm, accelerometer, t, 30f);
		}
		// About 1 g, under the threshold, so it is ignored.
		jolt(sm, accelerometer, 2500000000L, 9.8f);
		assertNull(GameHost.reply(1759845146L));
		// Three jolts within 0.4 s make a shake, replied as shake_result "1".
		for (long t : new long[] { 3000000000L, 3200000000L, 3400000000L }) {
			jolt(sm, accelerometer, t, 30f);
		}
		assertEquals("1", GameHost.reply(1759845146L).getString("shake_result"));
	}

	private static void jolt(SensorManager sm, Sensor sensor, long time, float x) {
		// Only the x axis is set, so the magnitude is just x divided by standard gravity.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { x, 0f, 0f }).setTimestamp(time).build());
	}

	@Test
	public void J05_linkRepliesTheKeysPresent() throws Exception {
		GameHost.prepareDevice(true, true);
		ActivityController<MainActivity> controller = GameHost.launch(new Intent(Intent.ACTION_MAIN));
		// newIntent delivers the link to the running activity: i becomes invite_code and h becomes
		// key.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sushitama://link?i=CODE1&h=KEY9")));
		assertEquals("CODE1", GameHost.reply(304645222L).getString("invite_code"));
		assertEquals("KEY9", GameHost.reply(2519358999L).getString("key"));

		// A link with only h still replies the key, and no invite-code reply is expected this
		// time.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sushitama://link?h=KEY2")));
		assertEquals("KEY2", GameHost.reply(2519358999L).getString("key"));
		assertNull(GameHost.reply(304645222L));
	}

	@Test
	public void J08_alarmsAreScheduledFiredAndCancelled() throws Exception {
		MainActivity activity = GameHost.start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// A type-1 alarm 60 s ahead, so its trigger time is the shadow clock plus 60000 ms.
		GameHost.call("SetAlarm", "{\"ndkhelper_event_category\":1,\"alarm_type\":1,\"seconds_after\":60,\"alarm_body\":\"Sushi is ready\"}");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.triggerAtTime);
		// Sending the alarm's PendingIntent runs the receiver, whose notification text is the
		// alarm_body.
		alarm.operation.send();
		GameHost.idle();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Sushi is ready", notification.extras.getString(Notification.EXTRA_TEXT));

		GameHost.call("SetAlarm", "{\"ndkhelper_event_category\":1,\"alarm_type\":2,\"seconds_after\":10,\"alarm_body\":\"b\"}");
		GameHost.call("SetAlarm", "{\"ndkhelper_event_category\":1,\"alarm_type\":3,\"seconds_after\":10,\"alarm_body\":\"c\"}");
		GameHost.call("RemoveAlarm", "{\"ndkhelper_event_category\":1,\"alarm_type\":3}");
		// getNextScheduledAlarm took the first alarm off the shadow's list, so after type 3 is
		// removed only type 2 remains.
		assertEquals(1, alarms.getScheduledAlarms().size());
		GameHost.call("SetAlarm", "{\"ndkhelper_event_category\":1,\"alarm_type\":1,\"seconds_after\":10,\"alarm_body\":\"a\"}");
		// RemoveAllAlarm clears every type, including the type 1 set just before.
		GameHost.call("RemoveAllAlarm", "{}");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void J47_systemHelperAnswersTheGame() throws Exception {
		MainActivity activity = GameHost.start();
		assertEquals("Android, " + Build.VERSION.RELEASE + ", " + Build.BRAND + ", " + Build.MODEL + ", " + Build.PRODUCT, SystemHelper.getUserAgent());
		assertEquals(Build.MODEL, SystemHelper.getModel());
		assertEquals(Build.VERSION.RELEASE, SystemHelper.getAndroidVersion());
		assertEquals("1.0", SystemHelper.getApplicationVersion());
		assertEquals(sha1(SystemHelper.getMacAddress()), SystemHelper.getMacAddressHash());
		assertTrue(SystemHelper.isNetworkReachable());
		assertFalse(SystemHelper.isOtherAppPlayingMusic());
		assertFalse(SystemHelper.isSimulator());
		assertEquals(CheckRooted.getIsRooted(), SystemHelper.isSystemRooted());
		assertTrue(SystemHelper.appInstalledOrNot("com.google.android.gms"));
		assertFalse(SystemHelper.appInstalledOrNot("com.example.none"));
		// Form encoding: a space becomes + and & becomes %26.
		assertEquals("a+b%26c", SystemHelper.urlEncode("a b&c"));
		SystemHelper.openBrowser("http://example.com/x");
		assertEquals(Uri.parse("http://example.com/x"), shadowOf(activity).getNextStartedActivity().getData());
		assertNotNull(MainActivity.getAssetManager());

		// No MAC known and Wi-Fi off: Wi-Fi is switched on, read again over two seconds, then off again.
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
		long before = SystemClock.uptimeMillis();
		assertNull(SystemHelper.getMacAddress());
		assertTrue(SystemClock.uptimeMillis() - before >= 2000);
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void J48_fileHelperReadsTheNewerCopy() throws Exception {
		MainActivity activity = GameHost.start();
		assertTrue(FileHelper.writeContentsToFile("save.json", "{\"a\":1}"));
		// Reading back adds a trailing newline to the content.
		assertEquals("{\"a\":1}\n", FileHelper.readContentFromFile("save.json"));
		assertTrue(FileHelper.writeContentsToExternalStorageFile("save.json", "newer"));
		// Moves the external copy a minute ahead so it is the newer of the two, and the one read.
		new File(FileHelper.getCacheDirectory(), "save.json").setLastModified(System.currentTimeMillis() + 60000);
		assertEquals("newer\n", FileHelper.readContentFromFile("save.json"));
		assertEquals("", FileHelper.readContentFromFile("missing.json"));

		// 100 blocks, 50 free and 40 available. Free bytes are expected as available blocks times
		// 4096, which is 163840.
		ShadowStatFs.registerStats(activity.getFilesDir(), 100, 50, 40);
		assertEquals(4096L * 40, FileHelper.getFreeStorageBytes());
		assertTrue(FileHelper.getCacheDirectory().endsWith("/.data/"));
		assertTrue(new File(FileHelper.getCacheDirectory(), "pictures").isDirectory());
		// After start the first-launch flag is already set, so isFirstLaunch is false; unflag and
		// flag then toggle it.
		assertFalse(FileHelper.isFirstLaunch());
		FileHelper.unflagFirstLaunched();
		assertTrue(FileHelper.isFirstLaunch());
		FileHelper.flagFirstLaunched();
		assertFalse(FileHelper.isFirstLaunch());
	}

	@Test
	public void J49_eachRootCheckHitsAndNoneMeansNotRooted() throws Exception {
		MainActivity activity = GameHost.start();
		CheckRooted check = new CheckRooted(activity);
		// Already true after start, since method 2 hits in this environment.
		assertTrue(CheckRooted.getIsRooted());
		assertFalse(check.checkRootMethod1());
		// Method 1 hits once Build.TAGS contains test-keys.
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
		assertTrue(check.checkRootMethod1());
		assertTrue(check.checkRootMethod2());
		assertFalse(check.checkRootMethod3());
		assertFalse(check.checkRootMethod4(activity));
		assertFalse(check.checkRootMethod5(activity));

		// Method 4 hits once a known package has a launcher entry, and method 5 once a process
		// with that name is running.
		installLauncherApp("eu.chainfire.supersu");
		assertTrue(check.checkRootMethod4(activity));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("eu.chainfire.supersu", 99, null);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		assertTrue(check.checkRootMethod5(activity));

		ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
		shadowOf(activity.getPackageManager()).deletePackage("eu.chainfire.supersu");
		// Constructing a CheckRooted is expected to recompute the static result. With the tags
		// reset, the package deleted and method 2 overridden to miss, getIsRooted turns false.
		new CheckRooted(activity) {
			@Override
			public boolean checkRootMethod2() {
				return false;
			}
		};
		assertFalse(CheckRooted.getIsRooted());
	}

	/**
	 * Installs a package and registers one of its activities for the MAIN/LAUNCHER intent, so it
	 * appears among launchable apps.
	 */
	private static void installLauncherApp(String packageName) {
		android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(pm).installPackage(info);
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = packageName;
		resolve.activityInfo.name = packageName + ".Main";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addResolveInfoForIntent(launcher, resolve);
	}

	@Test
	public void J50_startRegistersForPushWhenPlayServicesIsThere() throws Exception {
		GameHost.start();
		// Registration runs in the background, so the test polls until the id has the expected
		// prefix.
		assertTrue(GameHost.waitUntil(() -> SystemHelper.getGCMDeviceId().startsWith("APA91b")));
		String id = SystemHelper.getGCMDeviceId();
		GameHost.launch(new Intent(Intent.ACTION_MAIN));
		Thread.sleep(200);
		assertEquals(id, SystemHelper.getGCMDeviceId());

		// With the second flag false, the next launch is expected to leave no registration id.
		GameHost.prepareDevice(true, false);
		GameHost.launch(new Intent(Intent.ACTION_MAIN));
		Thread.sleep(200);
		assertEquals("", SystemHelper.getGCMDeviceId());
	}

	static String sha1(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
			// For a negative byte, %02x prints its unsigned value, so this matches SHA1Helper's
			// masked form.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static boolean findView(View view, Class<?> type) {
		// Depth-first search that returns true at the first view of the type, starting with the
		// root itself.
		if (type.isInstance(view)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (findView(((ViewGroup) view).getChildAt(i), type)) {
					return true;
				}
			}
		}
		return false;
	}
}
