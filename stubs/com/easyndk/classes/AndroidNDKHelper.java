// Stand-in for EasyNDK's bridge between the native game and Java: calls come in through RecieveCppMessage, replies are kept in order.
package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AndroidNDKHelper {
	private static Object receiver = null;
	private static final List<Object[]> replies = new ArrayList<Object[]>();

	public static void SetNDKReciever(Object reciever) {
		receiver = reciever;
	}

	/**
	 * What the native game calls: the receiver's public method of that name runs with the
	 * parameters on the main thread.
	 */
	public static void RecieveCppMessage(final String methodName, final JSONObject params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					receiver.getClass().getMethod(methodName, JSONObject.class).invoke(receiver, params);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(methodName, e);
				}
			}
		});
	}

	/** The reply to the native game. */
	public static void SendMessageWithParameters(Long category, JSONObject params) {
		Log.d("AndroidNDKHelper", category + " " + params);
		synchronized (replies) {
			replies.add(new Object[] { category, params });
			replies.notifyAll();
		}
	}

	/** The replies sent so far, each as { category, params }, oldest first. */
	public static List<Object[]> getReplies() {
		synchronized (replies) {
			return new ArrayList<Object[]>(replies);
		}
	}
}
