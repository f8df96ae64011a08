package jp.co.jalmelin.sushi;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.SkuDetails;
import com.easyndk.classes.AndroidNDKHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start: does the host's part (installer, device, store, outside servers), starts MainActivity
 * through onResume, then sends each call of the messages file (JSON lines: method and params) through
 * the bridge as the native game would, printing every reply as it reaches the native side.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private int printed = 0;

	@Test
	public void start() throws Exception {
		GameHost.prepareDevice(true, true);
		IabHelper.storeCatalogue.put("sushi_gold_100", new SkuDetails(
				"{\"productId\":\"sushi_gold_100\",\"title\":\"100 gold\",\"price\":\"¥120\",\"description\":\"A bag of gold\",\"price_currency_code\":\"JPY\"}"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.681);
		fix.setLongitude(139.767);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		GameHost.launch(new Intent(Intent.ACTION_MAIN));
		System.out.println("MainActivity started");
		printReplies(1000);
		String file = System.getProperty("messages", "examples/messages.jsonl");
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) {
				continue;
			}
			JSONObject message = new JSONObject(line);
			System.out.println("game -> " + message.getString("method") + " " + message.getJSONObject("params"));
			GameHost.call(message.getString("method"), message.getJSONObject("params"));
			printReplies(2000);
		}
	}

	/** Prints the replies that arrive within that time. */
	private void printReplies(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			GameHost.idle();
			List<Object[]> replies = AndroidNDKHelper.getReplies();
			for (; printed < replies.size(); printed++) {
				System.out.println("native <- " + replies.get(printed)[0] + " " + replies.get(printed)[1]);
			}
			Thread.sleep(20);
		}
	}
}
