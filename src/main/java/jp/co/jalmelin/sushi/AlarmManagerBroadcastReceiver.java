/*
 * Each alarm broadcast becomes one notification. Its title is the app name, its text is the
 * intent's "message" extra, and tapping it opens MainActivity and then dismisses it.
 */
package jp.co.jalmelin.sushi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms that ApplicationAlarmManager schedules and shows their message; tapping the
 * notification opens the game.
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "alarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String title = context.getString(R.string.app_name);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent launch = new Intent(context, MainActivity.class);
		// Started from a receiver, the activity needs a task of its own.
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder;
		// On Android 8.0 and later the channel must exist before a builder can name it; calling
		// this again with the same id still leaves one channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Notification notification = builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		// The id is the text's hash, so a new alarm with the same text replaces the one shown,
		// while different texts stack. String.valueOf turns a missing message into "null", so
		// hashCode cannot throw.
		nm.notify(String.valueOf(message).hashCode(), notification);
	}
}
