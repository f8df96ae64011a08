// Stand-in for the cocos2d-x engine's Java activity; the engine itself is native code and is not part of this project.
package org.cocos2dx.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends FragmentActivity {
	private FrameLayout mFrameLayout;

	/**
	 * Sets the activity up with an empty root layout; with waitForDelayedInit the game view comes
	 * only from delayedInit.
	 */
	protected void onCreate(Bundle savedInstanceState, boolean waitForDelayedInit) {
		super.onCreate(savedInstanceState);
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (!waitForDelayedInit) {
			delayedInit(null, 0);
		}
	}

	/**
	 * Creates the game view and puts it in the root, where the engine would start the game from
	 * the main expansion file.
	 */
	public void delayedInit(String mainExpansionFilePath, int version) {
		mFrameLayout.addView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
