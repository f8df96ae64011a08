/*
 * Scans codes with the legacy Camera API and zbar, shows the preview in a small floating window,
 * and reports results to native code under the event category given at construction. start opens
 * the camera, builds the scanner and preview, and adds the window. The first frame that yields
 * symbols sends each symbol's text and then tears everything down; failures report "0". pause and
 * resume tear down and rebuild the scan while it is in use, and stop ends it. Auto-focus is
 * repeated every second.
 */
package jp.co.jalmelin.sushi;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;

import com.easyndk.classes.AndroidNDKHelper;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class QRReaderController {
	private Camera mCamera;
	private QRReaderCameraPreview mPreview = null;
	ImageScanner scanner;

	/**
	 * releaseCamera clears this, so a focus runnable still queued after release does not touch the
	 * released camera.
	 */
	private boolean previewing = true;
	private Long eventCategory;
	/**
	 * True from a successful start until stop or a finished scan; resume restarts the scan only
	 * while this is set.
	 */
	private boolean isUsing = false;
	private boolean isPause = false;
	private WindowManager wm;

	static {
		System.loadLibrary("iconv");
		System.loadLibrary("zbarjni");
	}

	private Handler autoFocusHandler;

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	QRReaderController(Long event_category) {
		MainActivity.DebugLog("[QRReaderController]");

		eventCategory = event_category;

		try {
			// Handler binds to the current thread's Looper; on a thread without one this throws,
			// and "0" is reported.
			autoFocusHandler = new Handler();
		} catch (Exception e) {
			sendResult("0");
			return;
		}

	}

	public void start() {
		mCamera = getCameraInstance();
		if (mCamera == null) {
			MainActivity.DebugLog("[QRReaderController] Cannot get camera!");
			sendResult("0");
			return;
		}
		previewing = true;
		Resources r = MainActivity.getActivity().getResources();
		float density = r.getDisplayMetrics().density;
		Camera.Parameters mParams = mCamera.getParameters();
		Camera.Size size = mParams.getPreviewSize();
		MainActivity.DebugLog("[QRReaderController] start");

		try {

			/* Instance barcode scanner */
			scanner = new ImageScanner();
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);
			mPreview = new QRReaderCameraPreview(MainActivity.getActivity(),
					mCamera, previewCb, autoFocusCB);
			mPreview.setFilterTouchesWhenObscured(true);

			WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
			windowParams.gravity = Gravity.CENTER;
			// Height is 250 dp, and width scales it by the preview's height to width ratio. For
			// example, density 2 with a 640x480 preview gives 500 px high and 500*480/640 = 375 px
			// wide.
			windowParams.height = (int) (250 * density);
			windowParams.width = (int) (250 * density * size.height / size.width); // =
																				// 250
																				// but
																				// responsive
			windowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			// Not touch-modal, so touches outside the preview reach the activity below.
			windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

			wm = (WindowManager) MainActivity.getActivity().getSystemService(
					Context.WINDOW_SERVICE);
			wm.addView(mPreview, windowParams);
			isUsing = true;
		} catch (Exception e) {
			releaseCamera();
			sendResult("0");
			return;
		}
	}

	public void stop() {
		MainActivity.DebugLog("[QRReaderController] stop");
		isUsing = false;
		onPause();
	}

	public void pause() {
		MainActivity.DebugLog("[QRReaderController] pause");
		isPause = true;
		onPause();
	}

	public void resume() {
		// After stop or a finished scan isUsing is false, so only a pause during an active scan
		// leads to a restart.
		if (isPause && isUsing) {
			start();
			isPause = false;
		}
	}

	public void onPause() {
		// A non-null wm marks that the preview window is up; clearing it makes a second call do
		// nothing.
		if (wm != null) {
			wm.removeView(mPreview);
			wm = null;
			scanner.destroy();
			releaseCamera();
		}
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	/**
	 * Wraps message as {"qrcode_result": message} and sends it under eventCategory; "0" is sent on
	 * every failure.
	 */
	private void sendResult(String message) {
		try {
			JSONObject param = new JSONObject();
			param.put("qrcode_result", message);
			AndroidNDKHelper.SendMessageWithParameters(eventCategory, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// Y800 is greyscale, and the preview buffer begins with width*height luminance bytes,
			// which zbar scans.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// scanImage returns the number of symbols found; any non-zero result takes this
			// branch.
			int result = scanner.scanImage(barcode);

			if (result != 0) {
				MainActivity.DebugLog("[QRReaderController] onPreviewFrame");
				// The callback and preview are stopped first, so no further frame is scanned while
				// results are sent.
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				for (Symbol sym : syms) {
					MainActivity.DebugLog("[QRReaderController] Result : " + sym.getData());
					sendResult(sym.getData());
				}
				// Cleared before teardown, so a later resume does not restart the finished scan.
				isUsing = false;
				wm.removeView(mPreview);
				wm = null;
				scanner.destroy();
				releaseCamera();
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each completed focus, whether it succeeded or not, schedules the next attempt 1000
			// ms later through doAutoFocus.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

}
