/*
 * Creates the app's two sounding notification channels, asks the push service in the app's own
 * package to register, and receives that service's broadcasts. A broadcast with a token extra
 * becomes a push_token JSON message. One with a message extra becomes a push JSON message, and
 * also a notification when the activity is not in the foreground. Both JSON messages go to the
 * local engine through appweb only while main.running is above zero.
 */
package com.drarovio.message;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.drarovio.api.appweb;
import com.drarovio.ups.R;
import com.drarovio.ups.main;

import org.json.JSONException;
import org.json.JSONObject;

// 推送：通知渠道、向推送服务注册，并接收 com.privizo.OPENPUSH.MESSAGE 广播
public class message extends BroadcastReceiver {
	/**
	 * Each notification takes the next id, starting at 100, so a new notification is added beside
	 * earlier ones instead of replacing them.
	 */
	private static int notify_id = 100;

	public static void create_notify_channel(Context context) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new_channel(context, "call", R.string.channel_call, R.raw.ringin));
		nm.createNotificationChannel(new_channel(context, "message", R.string.channel_message, R.raw.message));
	}

	private static NotificationChannel new_channel(Context context, String id, int name, int sound) {
		// IMPORTANCE_HIGH lets these notifications sound and pop up. If a channel with this id
		// already exists, Android keeps the sound that channel was created with.
		NotificationChannel channel = new NotificationChannel(id, context.getString(name), NotificationManager.IMPORTANCE_HIGH);
		Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
		channel.setSound(uri, new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build());
		return channel;
	}

	// 由 RegisterReceiver 启动推送服务，并重新发回 token
	public static void register(Context context) {
		Intent intent = new Intent("com.privizo.OPENPUSH.REGISTER");
		// Limiting the broadcast to this package keeps other apps from receiving it.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String token = intent.getStringExtra("token");
			String str = intent.getStringExtra("message");
			JSONObject json = new JSONObject();
			// The token branch is checked first, so an intent carrying both extras is handled as a
			// token. A missing server extra is put as null, which leaves the key out of the JSON.
			if (token != null) {
				json.put("fid", "push_token").put("token", token).put("server", intent.getStringExtra("server"));
			} else if (str != null) {
				// A message string that is not valid JSON throws here, and the catch below logs
				// it. In that case nothing is forwarded and no notification is shown.
				JSONObject msg = new JSONObject(str);
				json.put("fid", "push").put("message", msg);
				// 应用不在前台时显示通知
				if (main.running < 2) {
					show_notify(context, msg);
				}
			} else {
				return;
			}
			// With running at 1, a message is both shown and forwarded. At 0 it is only shown, and
			// at 2 it is only forwarded.
			if (main.running > 0) {
				appweb.message(json.toString());
			}
		} catch (JSONException e) {
			Log.v("applog", "push message error", e);
		}
	}

	private static void show_notify(Context context, JSONObject msg) {
		// Any type other than call, including a missing one, goes to the message channel.
		// optString gives an empty string when the title or text is missing.
		String channel = "call".equals(msg.optString("type")) ? "call" : "message";
		Intent intent = new Intent(context, main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// that opens main. SINGLE_TOP reuses a main activity that is already on top.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		nm.notify(notify_id++, new NotificationCompat.Builder(context, channel)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(msg.optString("title"))
				.setContentText(msg.optString("text"))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build());
	}
}
