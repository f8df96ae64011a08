/*
 * A fragment that shows a download progress bar running from 0 to 100, set to 10 when its view is
 * created, plus a displayed flag kept for callers.
 */
package jp.co.jalmelin.sushi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class DownloadFragment extends Fragment{

	private ProgressBar mProgressBar = null;
	private boolean isDisplayed = false;
	public void setDisplayed(boolean displayed){
		isDisplayed = displayed;
	}
	public boolean getDisplayed(){
		return isDisplayed;
	}
	
	public int getProgress(){
		return mProgressBar.getProgress();
	}

	public void setProgress(int progress){
		// Values above the maximum are capped, so 150 becomes 100; both progress methods need
		// onCreateView to have run first, because mProgressBar stays null until then.
		if(progress>mProgressBar.getMax())progress = mProgressBar.getMax();
		mProgressBar.setProgress(progress);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_download, container, false);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(10);
		return v;
	}
}
