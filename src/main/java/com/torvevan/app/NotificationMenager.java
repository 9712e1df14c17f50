package com.torvevan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torvevan.app.main.ChatActivity;
import com.torvevan.app.service.MessageData;

/**
 * Chat notifications: one notification that counts the chat messages received since the last
 * reset and opens the chat of the latest sender.
 */
public class NotificationMenager {

	public static final int CHAT_NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "chat";

	private static int sChatNotifCounter = 0;

	public static void sendChatNotification(Context context, MessageData messageData) {
		sChatNotifCounter++;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.title_chat), NotificationManager.IMPORTANCE_DEFAULT));
		}

		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("CHAT_NOTIFICATION_INTENT", messageData.from.id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String name = messageData.from.firstName;
		if (messageData.from.lastName != null) {
			name = name + " " + messageData.from.lastName;
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(name)
				.setContentText(messageData.body)
				.setNumber(sChatNotifCounter)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		manager.notify(CHAT_NOTIFICATION_ID, builder.build());
	}

	public static void resetChatNotifCounter(Context context) {
		sChatNotifCounter = 0;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(CHAT_NOTIFICATION_ID);
	}

	public static void cleanAllNotifications(Context context) {
		sChatNotifCounter = 0;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}
}
