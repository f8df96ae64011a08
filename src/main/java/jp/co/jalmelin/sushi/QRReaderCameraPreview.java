/*
 * Only a holder callback: the camera is opened and owned by whoever builds this view, and
 * surfaceDestroyed leaves it untouched.
 */
package jp.co.jalmelin.sushi;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview; once its surface is ready the preview starts with the given preview
 * and auto-focus callbacks.
 */
public class QRReaderCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final Camera mCamera;
	private final Camera.PreviewCallback previewCallback;
	private final Camera.AutoFocusCallback autoFocusCallback;

	public QRReaderCameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			MainActivity.DebugLog("[QRReaderCameraPreview] " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// Each size or format change stops the preview, reattaches the holder, sets the frame
			// callback and restarts it. Any camera error is logged, not rethrown, so the view
			// stays up without a preview.
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			// Auto-focus runs once per surface change, and the given callback receives its result.
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			MainActivity.DebugLog("[QRReaderCameraPreview] " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
