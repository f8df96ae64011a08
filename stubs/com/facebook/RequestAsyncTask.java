// Stand-in for the Facebook SDK 3.x: runs requests against the in-memory Graph and answers on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public RequestAsyncTask execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Request request : requests) {
					request.complete();
				}
			}
		});
		return this;
	}
}
