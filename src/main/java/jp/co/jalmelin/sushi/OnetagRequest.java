/*
 * Sends an HTTP GET on the first launch only. It reports the OS release, app version and
 * SystemHelper.getMacAddressHash, and opens the browser when the reply contains an http URL. Both
 * callbacks only log, apart from that browser hand-off.
 */
package jp.co.jalmelin.sushi;

import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class OnetagRequest {
	public static void StartOnetagRequest() {
		if (!IsFirstExecute()) {
			return;
		}
		
		// The flag is set before the request is sent, so a failed request is never repeated on
		// later launches.
		CheckFirstExecute();
		
		String url = "https://c.adpon.net/api/all/reurl.php?device=android&os=android&app=sushitama&os_version="+Build.VERSION.RELEASE+
				"&app_version="+SystemHelper.getApplicationVersion()+"&uid="+SystemHelper.getMacAddressHash();

		MainActivity.DebugLog("[OnetagRequest] : StartOnetagRequest : " + url);

		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		// Redirects are followed, so onSuccess receives the final response body.
		client.setEnableRedirects(true);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onStart() {
				MainActivity.DebugLog("[OnetagRequest] : start");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				try {
					String html = response == null ? "" : new String(response);
					
					MainActivity.DebugLog("[OnetagRequest] : response : " + html);

					// The whole body is passed to openBrowser, so the server must reply with the
					// bare URL; a body with only an https URL is ignored.
					if (html.contains("http://")) {
						MainActivity.DebugLog("[OnetagRequest] : open browser");
						SystemHelper.openBrowser(html);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				try {
					String html = errorResponse == null ? "" : new String(
							errorResponse);
					MainActivity.DebugLog("[OnetagRequest] : failed : " + html
							+ " : " + e.getMessage());
				} catch (Exception ee) {
				}
			}
		});
		
		return;
	}
	
	private static boolean IsFirstExecute() {
		return FileHelper.isFirstLaunch();
	}
	
	private static void CheckFirstExecute() {
		FileHelper.flagFirstLaunched();
	}
}
