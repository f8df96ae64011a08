/*
 * Decides whether the main expansion file is present only by checking for a file at the path built
 * from the current versionCode. startDownload adds the progress fragment and asks for a licence.
 * Every outcome ends in finish: no main file offered, a refusal, an error, or a download that
 * succeeds or fails. finish runs on the UI thread and passes the result to
 * MainActivity.onExpansionDownloaded only while resumed; otherwise pendingResult holds it. The
 * activity must forward onResume and onPause for that hand-off to work.
 */
package jp.co.jalmelin.sushi;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

/**
 * Finds the main expansion file where Google Play puts it, and when it is missing asks Google
 * Play's licensing service for it and downloads it while DownloadFragment shows the progress.
 */
public class ExpansionHelper {
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] { 1, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };
	private static final String DOWNLOAD_TAG = "download";

	private DownloadFragment downloadFragment = null;
	/**
	 * Starts false, so a result that arrives before the first onResume is held back.
	 */
	private boolean resumed = false;
	/** A download result that came while the activity was paused, delivered at onResume. */
	private Boolean pendingResult = null;

	public boolean expansionFilesDelivered() {
		return new File(getCurrentMainExpansionFile()).exists();
	}

	public String getCurrentMainExpansionFile() {
		String packageName = MainActivity.getActivity().getPackageName();
		// For versionCode 3 and package p the path is <external
		// storage>/Android/obb/p/main.3.p.obb, so each new app version looks for its own file.
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + packageName
				+ "/main." + getCurrentMainExpansionVersion() + "." + packageName + ".obb";
	}

	public int getCurrentMainExpansionVersion() {
		Activity activity = MainActivity.getActivity();
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public void startDownload() {
		final Activity activity = MainActivity.getActivity();
		downloadFragment = new DownloadFragment();
		downloadFragment.setDisplayed(true);
		((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, downloadFragment, DOWNLOAD_TAG).commit();

		String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		final APKExpansionPolicy policy = new APKExpansionPolicy(activity,
				new AESObfuscator(SALT, activity.getPackageName(), deviceId));
		new LicenseChecker(activity, policy, BASE64_PUBLIC_KEY).checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				// Only the first URL whose file name starts with "main." is fetched. A response
				// with no such file ends as a failure.
				for (int i = 0; i < policy.getExpansionURLCount(); i++) {
					if (policy.getExpansionFileName(i).startsWith("main.")) {
						download(policy.getExpansionURL(i));
						return;
					}
				}
				finish(false);
			}

			@Override
			public void dontAllow(int reason) {
				MainActivity.DebugLog("[ExpansionHelper] dontAllow : " + reason);
				finish(false);
			}

			@Override
			public void applicationError(int errorCode) {
				MainActivity.DebugLog("[ExpansionHelper] applicationError : " + errorCode);
				finish(false);
			}
		});
	}

	private void download(final String url) {
		final File file = new File(getCurrentMainExpansionFile());
		file.getParentFile().mkdirs();
		// The request starts from the UI thread, so the handler's progress and result callbacks
		// also run there and can touch the fragment.
		MainActivity.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				new AsyncHttpClient().get(url, new FileAsyncHttpResponseHandler(file) {
					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						// A totalSize of zero or less means the length is unknown and would divide
						// by zero. The view check skips updates before the fragment has a view.
						// With 30 of 120 MB written, the bar shows 25.
						if (totalSize > 0 && downloadFragment.getView() != null) {
							downloadFragment.setProgress((int) (bytesWritten * 100 / totalSize));
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, File response) {
						finish(true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
						// Removes the partial file so expansionFilesDelivered does not count it as
						// present next time.
						file.delete();
						finish(false);
					}
				});
			}
		});
	}

	private void finish(final boolean success) {
		MainActivity.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (!resumed) {
					pendingResult = success;
					return;
				}
				// Only success removes the download view here.
				if (success) {
					hideDownloadView();
				}
				((MainActivity) MainActivity.getActivity()).onExpansionDownloaded(success);
			}
		});
	}

	public void hideDownloadView() {
		// Makes repeat calls harmless once the fragment has been removed.
		if (downloadFragment == null) {
			return;
		}
		downloadFragment.setDisplayed(false);
		((FragmentActivity) MainActivity.getActivity()).getSupportFragmentManager().beginTransaction()
				.remove(downloadFragment).commit();
		downloadFragment = null;
	}

	public void onResume() {
		resumed = true;
		if (pendingResult != null) {
			boolean success = pendingResult;
			// Cleared before the replay so the result is delivered once. If the activity pauses
			// again before the posted runnable runs, finish stores it again.
			pendingResult = null;
			finish(success);
		}
	}

	public void onPause() {
		resumed = false;
	}
}
