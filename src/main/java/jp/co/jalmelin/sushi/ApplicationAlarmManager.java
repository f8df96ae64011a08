/*
 * Schedules one-shot wake-up broadcasts to AlarmManagerBroadcastReceiver, keyed by an integer
 * request code. SetAlarm first cancels any alarm with the same code, then attaches the message and
 * a one-time flag as extras. It then sets an RTC_WAKEUP alarm that many seconds ahead.
 */
package jp.co.jalmelin.sushi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ApplicationAlarmManager {
	public static final String ONE_TIME = "onetime";

	private AlarmManager am;

	ApplicationAlarmManager() {
		am = (AlarmManager)MainActivity.getActivity().getSystemService(Context.ALARM_SERVICE);
	}
	
	public void CancelAlarm(Context context, int extra) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, extra, intent, 0);
		AlarmManager am 	 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			am.cancel(sender);
		} catch (Exception e) {
		}
	}
	
	public void SetAlarm(Context context, int extra, int delayInSecond, String msg) {
		CancelAlarm(context, extra);
	    Intent intent 		  = new Intent(context, AlarmManagerBroadcastReceiver.class);
	    intent.putExtra(ONE_TIME, Boolean.TRUE);		
		intent.putExtra("message", msg);
	    PendingIntent pi 	  = PendingIntent.getBroadcast(context, extra, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    // Multiplying by 1000L keeps the sum in long; for example, 3600 seconds adds 3,600,000 ms
	    // to the current wall-clock time.
	    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(delayInSecond*1000L), pi);	
	}
	
}
