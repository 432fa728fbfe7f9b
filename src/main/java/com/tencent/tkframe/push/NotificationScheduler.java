/*
 * Turns a notification request into a wake-up alarm that later broadcasts to NotificationPublisher
 * with id, title, content and params as extras. The notification id doubles as the PendingIntent
 * request code, so there is at most one pending alarm per id. Scheduling an id again replaces its
 * extras and its alarm, and unscheduling rebuilds the same match to cancel it.
 */
package com.tencent.tkframe.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@SuppressLint("NewApi")
public class NotificationScheduler
{
	private Activity mActivity;
	private AlarmManager mAlarmManager;

	public NotificationScheduler(Activity activity)
	{
		mActivity = activity;
		// The alarm service comes from UnityPlayer.currentActivity's application context, not from
		// the activity passed in, so that activity must already exist.
		mAlarmManager = (AlarmManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	}
		
	public void scheduleNotification(int id, String title, String content, String params, long timeInMilliseconds) 	{
		Intent notificationIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), NotificationPublisher.class);     
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);     
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, title);   
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_CONTENT, content);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_PARAMS, params);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (null != pendingIntent)
		{
			// RTC_WAKEUP，表示在预定的intent被安排之后能够唤醒设备。
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// From KitKat, plain set() may be deferred and batched; setExact keeps the trigger
				// at timeInMilliseconds, an absolute wall-clock time in epoch milliseconds.
				mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMilliseconds, pendingIntent); 
			}
			else
			{
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, timeInMilliseconds, pendingIntent);
			}
			Log.w("NotificationScheduler", "scheduleNotification, id = " + id + "content =" +content+ "timeInMilliseconds =" + timeInMilliseconds);
		}
	}
	
	public void unscheduleNotification(int id)
	{
		Intent notificationIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), NotificationPublisher.class);    
		// Extras take no part in PendingIntent matching, so the same component plus request code
		// finds the alarm scheduled for this id; a notification already shown stays.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (null != pendingIntent)
		{
			mAlarmManager.cancel(pendingIntent);
			Log.w("NotificationScheduler", "unscheduleNotification, id = " + id);
		}
	}
	
	public void unscheduleNotifications(int[] ids)
	{
		// A null or empty array does nothing; duplicate ids just cancel twice.
		if (null == ids || ids.length <= 0)
		{
			return;
		}
		
		for (int i = 0; i < ids.length; ++i)
		{
			unscheduleNotification(ids[i]);
		}
	}
}
