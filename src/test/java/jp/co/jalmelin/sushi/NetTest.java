/*
 * Tests the bridge's HTTP and PNG download calls, HTTPRequester, device location and
 * ImageHelper.roundCorner against a local HttpServer. Before each test it draws a 40x30 red PNG
 * and starts a server on a free port. The server logs each request's method, X-Token and X-Num
 * headers and body into received, then answers with the PNG, "ok" or a 404 "nope", always adding
 * an X-Reply header. Tests send calls through GameHost, read replies by category and compare them
 * with the log; the server is stopped after each test.
 */
package jp.co.jalmelin.sushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.easyndk.classes.AndroidNDKHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetTest {
	private HttpServer server;
	private String base;
	/**
	 * One entry per request in the form "METHOD token num body", with "null" for a missing header.
	 * It is locked because the handler runs on the server's thread, not the test's.
	 */
	private final List<String> received = new ArrayList<String>();
	/**
	 * The exact bytes served for .png paths, kept for comparison with the base64 reply.
	 */
	private byte[] png;

	@Before
	public void serve() throws Exception {
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, out);
		png = out.toByteArray();
		// Port 0 lets the system choose a free port; base records the one actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (received) {
				received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
						+ exchange.getRequestHeaders().getFirst("X-Num") + " " + new String(body, "UTF-8"));
			}
			// /missing gives 404 with "nope", /a.png gives 200 with the PNG, and /get gives 200
			// with "ok".
			boolean found = !exchange.getRequestURI().getPath().equals("/missing");
			byte[] answer = exchange.getRequestURI().getPath().endsWith(".png") ? png : (found ? "ok" : "nope").getBytes("UTF-8");
			exchange.getResponseHeaders().add("X-Reply", "yes");
			exchange.sendResponseHeaders(found ? 200 : 404, answer.length);
			OutputStream os = exchange.getResponseBody();
			os.write(answer);
			os.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void J19_userLocationIsTheDeviceFix() throws Exception {
		// A last known GPS fix is replied as latitude and longitude. After relaunching without
		// Play services, the same call replies "1" instead of an object.
		GameHost.prepareDevice(true, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(34.5);
		fix.setLongitude(135.25);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		GameHost.launch(new android.content.Intent());
		GameHost.call("GetUserLocation", "{\"ndkhelper_event_category\":19}");
		JSONObject location = GameHost.reply(19).getJSONObject("user_location_result");
		assertEquals(34.5, location.getDouble("latitude"), 0);
		assertEquals(135.25, location.getDouble("longitude"), 0);

		GameHost.prepareDevice(true, false);
		GameHost.launch(new android.content.Intent());
		GameHost.call("GetUserLocation", "{\"ndkhelper_event_category\":19}");
		assertEquals("1", GameHost.reply(19).getString("user_location_result"));
	}

	@Test
	public void J20_httpRequestGetPostAndErrors() throws Exception {
		GameHost.start();
		// Empty data makes a GET. The log shows X-Token sent but not X-Num, which was given as a
		// number.
		GameHost.call("StartHttpRequest", new JSONObject().put("ndkhelper_event_category", 20).put("request_id", 1)
				.put("url", base + "/get").put("data", "").put("timeout", 5000)
				.put("headers", new JSONObject().put("X-Token", "abc").put("X-Num", 5)));
		JSONObject get = GameHost.reply(20);
		assertEquals(1, get.getLong("request_id"));
		assertEquals(200, get.getInt("response_status_code"));
		assertEquals("ok", get.getString("response"));
		// The header key is expected as "X-reply", not in the form the server wrote.
		assertEquals("yes", get.getJSONObject("headers").getString("X-reply"));
		assertEquals("GET abc null ", received.get(0));

		// Non-empty data makes the request a POST with data as its body.
		GameHost.call("StartHttpRequest", new JSONObject().put("ndkhelper_event_category", 20).put("request_id", 2)
				.put("url", base + "/post").put("data", "{\"score\":9}").put("timeout", 5000).put("headers", new JSONObject()));
		assertEquals(2, GameHost.reply(20).getLong("request_id"));
		assertEquals("POST null null {\"score\":9}", received.get(1));

		// A 404 is still replied with its body and headers, not as a failure without content.
		GameHost.call("StartHttpRequest", new JSONObject().put("ndkhelper_event_category", 20).put("request_id", 3)
				.put("url", base + "/missing").put("data", "").put("timeout", 5000).put("headers", new JSONObject()));
		JSONObject error = GameHost.reply(20);
		assertEquals(404, error.getInt("response_status_code"));
		assertEquals("nope", error.getString("response"));
		assertEquals("yes", error.getJSONObject("headers").getString("X-reply"));
	}

	@Test
	public void J21_pngDownloadRepliesBase64WithoutBreaks() throws Exception {
		GameHost.start();
		GameHost.call("StartHttpDownloadPNGRequest", new JSONObject().put("ndkhelper_event_category", 21).put("request_id", 4).put("url", base + "/a.png"));
		JSONObject reply = GameHost.reply(21);
		assertEquals(200, reply.getInt("response_status_code"));
		assertEquals(base + "/a.png", reply.getString("url"));
		// NO_WRAP means the expected base64 has no line breaks.
		assertEquals(Base64.encodeToString(png, Base64.NO_WRAP), reply.getString("response"));

		GameHost.call("StartHttpDownloadPNGRequest", new JSONObject().put("ndkhelper_event_category", 21).put("request_id", 5).put("url", base + "/missing"));
		reply = GameHost.reply(21);
		assertEquals(404, reply.getInt("response_status_code"));
		// A failed download replies an empty response.
		assertEquals("", reply.getString("response"));

		// Two downloads at once, each replied under its own category.
		AndroidNDKHelper.RecieveCppMessage("StartHttpDownloadPNGRequest", new JSONObject().put("ndkhelper_event_category", 21).put("request_id", 6).put("url", base + "/a.png"));
		// The first call was sent without idling, so both downloads are in flight at once, and
		// each must reply under its own category.
		GameHost.call("StartHttpDownloadPNGRequest", new JSONObject().put("ndkhelper_event_category", 22).put("request_id", 7).put("url", base + "/b.png"));
		assertEquals(6, GameHost.reply(21).getLong("request_id"));
		assertEquals(7, GameHost.reply(22).getLong("request_id"));
	}

	@Test
	public void J51_httpRequesterDownloadsRequestsAndReportsFailures() throws Exception {
		MainActivity activity = GameHost.start();
		Handler handler = new Handler(Looper.getMainLooper());
		// With the third argument true, the PNG is saved to the cache pictures directory and
		// replied with status 202, and user_id comes back as the string "42". The corner pixel
		// (0,0) must be transparent, while the centre (20,15) stays red.
		new HTTPRequester(activity, handler, true).execute(new JSONObject().put("url", base + "/p.png").put("method", "GET")
				.put("SaveFileName", "u42.png").put("user_id", 42).put("category", 51));
		JSONObject saved = GameHost.reply(51);
		assertEquals(202, saved.getInt("status"));
		assertEquals("42", saved.getString("user_id"));
		assertEquals(51, saved.getLong("category"));
		Bitmap rounded = BitmapFactory.decodeFile(saved.getString("filePath"));
		assertEquals(new File(FileHelper.getCacheDirectory() + "/pictures/u42.png").getCanonicalPath(), new File(saved.getString("filePath")).getCanonicalPath());
		assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
		assertEquals(Color.RED, rounded.getPixel(20, 15));

		new HTTPRequester(activity, handler, true).execute(new JSONObject().put("url", base + "/missing").put("method", "GET")
				.put("SaveFileName", "x.png").put("category", 52));
		// A 404 gives status 4, and a non-image body gives status 0.
		assertEquals(4, GameHost.reply(52).getInt("status"));
		new HTTPRequester(activity, handler, true).execute(new JSONObject().put("url", base + "/text").put("method", "GET")
				.put("SaveFileName", "t.png").put("category", 56));
		assertEquals(0, GameHost.reply(56).getInt("status"));

		// The two-argument form POSTs params as a JSON body; with no params it posts "{}".
		new HTTPRequester(activity, handler).execute(new JSONObject().put("url", base + "/api").put("category", 53)
				.put("params", new JSONObject().put("a", 1)));
		JSONObject answered = GameHost.reply(53);
		assertEquals(53, answered.getLong("category"));
		assertEquals(200, answered.getInt("status"));
		assertEquals("ok", answered.getString("response"));
		assertTrue(received.contains("POST null null {\"a\":1}"));
		new HTTPRequester(activity, handler).execute(new JSONObject().put("url", base + "/api").put("category", 55));
		assertEquals(200, GameHost.reply(55).getInt("status"));
		assertTrue(received.contains("POST null null {}"));

		// Once the server is stopped the connection fails, and the reply carries status 404 with a
		// non-empty message.
		server.stop(0);
		new HTTPRequester(activity, handler).execute(new JSONObject().put("url", base + "/api").put("category", 54)
				.put("params", new JSONObject()));
		JSONObject failed = GameHost.reply(54);
		assertEquals(404, failed.getInt("status"));
		assertFalse(failed.getString("response").isEmpty());
	}

	@Test
	public void roundCornerClearsOnlyTheCorners() {
		Bitmap square = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.BLUE);
		Bitmap rounded = ImageHelper.roundCorner(square, 5.0f);
		assertEquals(20, rounded.getWidth());
		assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
		assertEquals(0, Color.alpha(rounded.getPixel(19, 19)));
		assertEquals(Color.BLUE, rounded.getPixel(10, 0));
		assertEquals(Color.BLUE, rounded.getPixel(10, 10));
	}
}
