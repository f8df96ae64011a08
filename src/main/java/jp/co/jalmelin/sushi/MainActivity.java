/*
 * Hosts the native game engine view and wires platform services around it. onCreate sets the
 * static activity reference first, then either starts the engine with an already delivered main
 * expansion file or begins a download whose callback, onExpansionDownloaded, finishes the
 * start-up. A receiver registered with the NDK helper carries shakes, Facebook session changes,
 * URLs and activity results to native code, and each lifecycle callback is passed on to the
 * helpers. Two overlay layouts host a web view panel and a loading spinner, which callers can show
 * from any thread because the view work is posted with runOnUiThread.
 */
package jp.co.jalmelin.sushi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends Cocos2dxActivity {

	/////////// NDKReciever ///////////
	NDKReciever ndkReciever;
	
	/**
	 * Set at the start of onCreate and read by static helpers such as getAssetManager and
	 * isDebuggable, so those helpers need onCreate to have run first.
	 */
	static Activity thisActivity;
	
	public static Activity getActivity() {
	    return thisActivity;
	}
	
	/////////// GCMHelper ///////////
	GCMHelper gcmHelper;
	
	/////////// For cocos ///////////
	private FrameLayout rootView = null;
	
	
	/////////// For shake detection ///////////
	ShakeDetectActivity shakeDetectActivity;
	
	/////////// For Facebook ///////////
    private UiLifecycleHelper fbUiLifecycleHelper;
    
    public UiLifecycleHelper getFbUiLifecycleHelper() {
        return fbUiLifecycleHelper;
    }
    
    /////////// For WebView ///////////
    private LinearLayout webLayout;
    private WebView webView;
    
  	private RelativeLayout indicatorLayout;
  	private ProgressBar loadingIndicator = null;

  	/////////// For File system ///////////
  	FileHelper fileHelper;
  	
    /////////// For Asset //////////
	public static AssetManager getAssetManager()
	{
		return getActivity().getAssets();
	}
	
    /////////// For OBB Expansion ///////////
	ExpansionHelper expansionHelper;
	
	static {
		// Loaded in this order when the class is first initialised, before any native method of
		// this class can run.
		System.loadLibrary("compiler_rt_shared");
		System.loadLibrary("c++_shared");
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned first because DebugLog, called a few lines below, reaches isDebuggable, which
		// reads the package manager through this field.
		thisActivity = this;
		
		/////////// For OBB Expansion ///////////
		expansionHelper = new ExpansionHelper();
		
		/////////// For security ///////////
		new CheckRooted(this);
		
		DebugLog("With OBB");
		// The main expansion file is then handed to delayedInit on one of two paths: right away,
		// or from onExpansionDownloaded.
		super.onCreate(savedInstanceState, true);
		

		// for main obb expansion file
		if(expansionHelper.expansionFilesDelivered() == true){
			super.delayedInit(
					expansionHelper.getCurrentMainExpansionFile(), 
					expansionHelper.getCurrentMainExpansionVersion());
		}
		else{
			expansionHelper.startDownload();
			// super.delayedInit is called in onExpansionDownloaded.
		}
		
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		/////////// For NDK Interface Framework ///////////
		gcmHelper = new GCMHelper(this);	
				
		SystemHelper.checkPackageHash();
		ndkReciever = new NDKReciever(this);
		// The shake and Facebook callbacks created below forward into this same receiver, so it
		// must exist before they can fire.
		AndroidNDKHelper.SetNDKReciever(ndkReciever);
		
		// Sends its request only on the first launch, as tracked by FileHelper.
		OnetagRequest.StartOnetagRequest();

		/////////// For Shake detection ///////////
		shakeDetectActivity = new ShakeDetectActivity(this);
		shakeDetectActivity.addListener(new ShakeDetectActivityListener() {
			@Override
			public void shakeDetected() {
				triggerShakeDetected();
            }
        });

		/////////// For Facebook ///////////
		fbUiLifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
            	DebugLog("[FB] UiLifecycleHelper <" + state + ">");
				// Every session state change, including failures passed in exception, is forwarded
				// unchanged.
				ndkReciever.FacebookSessionChanged(session, state, exception);
            }
        });
		// Pairs with onSaveInstanceState, which stores the helper's state in the bundle that
		// arrives here.
		fbUiLifecycleHelper.onCreate(savedInstanceState);

    	/////////// LoadingIndicator ///////////
    	indicatorLayout = new RelativeLayout(this);
		// Full-screen overlay above the engine view; ShowLoadingIndicator and HideLoadingIndicator
		// add and remove the spinner inside it.
		thisActivity.addContentView(indicatorLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		/////////// For WebView ///////////
    	webLayout = new LinearLayout(this);
    	webLayout.setOrientation(LinearLayout.VERTICAL);
		// Added after the indicator layout, so it is drawn above it; ShowWebView stacks its button
		// bar and web view vertically in it.
		thisActivity.addContentView(webLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	
		/////////// For URL Scheme ///////////
		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data != null) {
			// A launch URI is kept in the static initialURLScheme; URIs that reach a running
			// activity arrive through onNewIntent instead.
			initialURLScheme = data.toString();
			DebugLog("[onCreate] initialURLScheme : " + initialURLScheme);
		}
		
		DebugLog("Application started : expansion exists : " + expansionHelper.expansionFilesDelivered());
	}

	/**
	 * On success it runs the delayedInit that onCreate skipped. On failure the engine was never
	 * started, so it hides the download view and shows a dialog whose OK button finishes the
	 * activity.
	 */
	public void onExpansionDownloaded(boolean success){
		DebugLog("onExpansionDownloaded : " + success);		
		
		if(success){
			super.delayedInit(
					expansionHelper.getCurrentMainExpansionFile(), 
					expansionHelper.getCurrentMainExpansionVersion());		
		}
		else{
			expansionHelper.hideDownloadView();	
			
	    	new AlertDialog.Builder(this)
	    		.setTitle("Error")
	    		.setMessage(R.string.failed_obb)
	    		.setPositiveButton(
	    				android.R.string.ok, 
	    				new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	MainActivity.this.finish();
			            }
			        })
			        .show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		gcmHelper.checkPlayServices();
		
		shakeDetectActivity.onResume();
		
		fbUiLifecycleHelper.onResume();
		
		ndkReciever.onResume();
		ndkReciever.getLocationHelper().onResume();
		
		expansionHelper.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		// The shake detector is paused before super.onPause, while the other helpers are paused
		// after it.
		shakeDetectActivity.onPause();
		
		super.onPause();

		fbUiLifecycleHelper.onPause();
		ndkReciever.onPause();
		ndkReciever.getLocationHelper().onPause();

		expansionHelper.onPause();
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ndkReciever.onDestroy();
	}
	
	/**
	 * Stays empty unless the launch intent carried a URI.
	 */
	public static String initialURLScheme = "";
	
	/**
	 * Routes a URI by its prefix: the oauth scheme goes to OAuth processing, the app's own scheme
	 * goes to OnURLScheme, and any other URI is checked for a request_ids parameter. Intents with
	 * no data are ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		Uri intentUri = intent.getData();

		if (intentUri == null) {
			return;
		}
		
		if (intentUri.toString().startsWith("oauth://sushitama")) {
			ndkReciever.ProcessTwitterOAuth(intentUri);
		}
		else if (intentUri.toString().startsWith("sushitama://")) {
			ndkReciever.OnURLScheme(intentUri.toString());
		}
		else {
			String requestIds = intentUri.getQueryParameter("request_ids");
			
			if (requestIds != null) {
				// For example, request_ids=12,34 gives two ProcessFacebookRequest calls, with "12"
				// and then "34".
				String[] requestIdArray = requestIds.split(",");
				DebugLog("[FB] FB Request " + requestIds);
				
				// On FB request....
				for (int i = 0; i < requestIdArray.length; i++) {
					ndkReciever.ProcessFacebookRequest(requestIdArray[i]);
				}
					
				return;
			}
		}
	}
	
	/**
	 * Cache for isDebuggable. The checked flag is set only after a lookup succeeds, so a failed
	 * lookup runs again on the next call.
	 */
	public static boolean isDebuggableChecked = false;
	public static boolean isDebuggable = false;
	
	public void triggerShakeDetected() {
		DebugLog("Shaked!!");
		ndkReciever.ShakeGestureDetected();
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() 
	{
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

		// Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);  
		
		return glSurfaceView;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog("OnActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        // While the receiver is null, the result reaches neither Facebook nor the superclass.
        if (ndkReciever == null) {
			return;
		}

		// The receiver gets the first claim; when it returns true the result is consumed, and
		// Facebook and the superclass never see it.
		if (ndkReciever.handleActivityResult(requestCode, resultCode, data))
			return;

		// for Facebook
		fbUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
		
		// for super class
		super.onActivityResult(requestCode, resultCode, data);
    }
	
    /////////// For DEBUG ///////////
	public static boolean isDebuggable () {
		
		// Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo once and caches it. A
		// NameNotFoundException gives false without caching. A set flag gives true, so DebugLog
		// writes to logcat; a clear flag makes DebugLog write nothing.
		if (isDebuggableChecked) {
			return isDebuggable;
		}
		
		PackageManager manager = thisActivity.getPackageManager();
		ApplicationInfo appInfo; 
		
		try {
			appInfo = manager.getApplicationInfo(thisActivity.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
		isDebuggableChecked = true;
		isDebuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 
				ApplicationInfo.FLAG_DEBUGGABLE;

		return isDebuggable;
	}
	
	public static final String TAG = "SUSHI";
	public static void DebugLog (String log) {
		if (isDebuggable()) {
			Log.d(TAG, log);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		fbUiLifecycleHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Builds a new panel on the UI thread: a black bar holding Back on the left, the title centred
	 * and Close on the right, then a web view filling the rest of webLayout, and loads url. The
	 * listeners read the webView field when clicked, so they act on the most recently created
	 * view.
	 */
	public void ShowWebView(final String url,final String title){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		
        		MainActivity.DebugLog("MainActivity::ShowWebView " + url);
        		
        		final Button backButton = new Button(MainActivity.thisActivity);
        		
        		Button closeButton = new Button(MainActivity.thisActivity);
        		
        		final RelativeLayout buttonLayout = new RelativeLayout(MainActivity.thisActivity);
        		buttonLayout.setBackgroundColor(Color.parseColor("#000000"));
        		
        		backButton.setText("Back");
        		// Enabled by onPageFinished once there is history to go back to.
        		backButton.setEnabled(false);
        		
        		{
	        		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	        		backButton.setLayoutParams(layoutParams);
        		}
        		
        		backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (webView.canGoBack()) {
							webView.goBack();
						}
					}
				});
        		
        		buttonLayout.addView(backButton);
        		
        		{
	        		TextView titleView = new TextView(MainActivity.thisActivity);
	        		titleView.setText(title);

	        		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	        		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	        		
	        		titleView.setLayoutParams(layoutParams);
	        		
	        		buttonLayout.addView(titleView);
        		}
        		
        		closeButton.setText("Close");
        		
        		{
	        		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	        		closeButton.setLayoutParams(layoutParams);
        		}
        		
        		closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes this call's bar and the web view from webLayout, then destroys
						// the view to stop loading and free its resources.
						webLayout.removeView(webView);
						webLayout.removeView(buttonLayout);
						webView.destroy();
					}
				});
        		
        		buttonLayout.addView(closeButton);
        		
        		webLayout.addView(buttonLayout);
        		
        		webView = new WebView(MainActivity.thisActivity);
        		
        		webLayout.addView(webView);
        		
        		// The cast works because addView has already given the view LinearLayout params;
        		// the height is then set to fill the remaining space.
        		LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) webView.getLayoutParams();
        		
        		linearParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        		linearParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        		
        		webView.setLayoutParams(linearParams);
        		
        		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        		webView.getSettings().setAppCacheEnabled(false);
        		
        		webView.getSettings().setJavaScriptEnabled(true);
        		// Page scripts see the activity under the name "activity", added only from API
        		// level 17.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        			webView.addJavascriptInterface(MainActivity.thisActivity, "activity");
        		}
        		
        		webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Returning false keeps every link inside this web view instead of handing
						// it to another app.
						return false;
					}
					
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(webView, url);
						backButton.setEnabled(view.canGoBack());
					}
        		});
				
        		webView.loadUrl(url);
            }
        });
	}
	
	/**
	 * Adds a new default-style spinner on the UI thread, centred in the indicator overlay, with
	 * 200 px top padding and a fixed height of 500 px.
	 */
	public void ShowLoadingIndicator(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
		    	loadingIndicator = new ProgressBar(MainActivity.thisActivity,null,android.R.attr.progressBarStyle);
		    	loadingIndicator.setPadding(0, 200, 0, 0);
		    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		    	layoutParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		    	layoutParams.height=500;
		    	loadingIndicator.setLayoutParams(layoutParams);
		    	indicatorLayout.addView(loadingIndicator);
            }
        });
    }
    
    public void HideLoadingIndicator(){
    	// A null field means no spinner is showing. The field is cleared only inside the posted
    	// runnable.
    	if(loadingIndicator == null){
    		return;
    	}
        
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
                indicatorLayout.removeView(loadingIndicator);
                loadingIndicator = null;
            }
        });
    }

    private static native void nativeOnQueryInventoryFinished(String param);
    private static native void nativeOnStop();
}
