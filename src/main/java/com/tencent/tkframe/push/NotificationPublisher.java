package com.tencent.tkframe.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Posts the notification described by the alarm broadcast that NotificationScheduler sets. The
 * extras are read under the key names below, and the scheduler writes them under the same keys.
 */
public class NotificationPublisher extends BroadcastReceiver
{
	public static String NOTIFICATION_ID = "notification_id";
	public static String NOTIFICATION_TITLE = "notification_title";
	public static String NOTIFICATION_CONTENT = "notification_content";
	public static String NOTIFICATION_PARAMS = "notification_params";
	@SuppressLint("NewApi") 
	private Notification getNotification(Context context, int notificationId, String title, String content, String params)
	{
		// Stays null if building throws. The caller then posts nothing.
		Notification notify = null;
		try
		{
			// With the game's process gone there is no Unity activity: a tap then starts the app.
			Intent notifyIntent = null != UnityPlayer.currentActivity ? new Intent(context, UnityPlayer.currentActivity.getClass())
					: context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			notifyIntent.putExtra("NOTIFICATION_PARAM", params);
			// The request code is the notification id, so each id gets its own tap intent.
			// FLAG_ONE_SHOT lets that intent fire once; FLAG_UPDATE_CURRENT gives it this post's params.
			PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notifyIntent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			// getIdentifier yields 0 when no drawable named "app_icon" exists in that package.
			int appIcon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setDefaults(Notification.DEFAULT_ALL) // 设置提示音、震动、灯光的设置
					.setContentTitle(title)			// 设置标题内容
					.setContentText(content)// 设置内容内容
					.setSmallIcon(appIcon)							// 状态栏上的icon,setContentTitle或者setContentText必须设置，或提供一个定制视图，使用setContent(RemoteViews)
					.setVibrate(new long[] { 0, 200, 60*1000, 200})	// 设置震动
					.setAutoCancel(true)							// 是否自动在点击后，取消该通知
					.setContentIntent(contentIntent)// Supply a PendingIntent to send when the notification is clicked
					.setTicker(content)								// 在弹出的时候，先在状态栏中跳屏显示一下
					.setPriority(NotificationCompat.PRIORITY_HIGH);				// 设置优先级
			
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
			notify = builder.build();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return notify;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{     
		// A missing id reads as 0. Missing strings arrive as null.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);     
		String title = intent.getStringExtra(NOTIFICATION_TITLE);
		String content = intent.getStringExtra(NOTIFICATION_CONTENT);
		String params = intent.getStringExtra(NOTIFICATION_PARAMS);
		Log.w("NotificationPublisher", "start onReceive, id = " + id);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = getNotification(context, id, title, content, params);
		if (null != notification)
		{
			Log.w("NotificationPublisher", "start222 onReceive, id = " + id);
			// Posting with an id already on screen replaces that notification.
			notificationManager.notify(id, notification);
			Log.w("NotificationPublisher", "onReceive, id = " + id);
		}
	}
}
