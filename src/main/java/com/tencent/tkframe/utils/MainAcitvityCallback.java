/*
 * Static lifecycle hooks for the main activity: onCreate keeps the activity and starts battery
 * tracking, onDestroy stops it, and the rest only log.
 */
package com.tencent.tkframe.utils;

import android.app.Activity;
import android.util.Log;

public class MainAcitvityCallback
{
	public static Activity mainActivity = null;
	
	public static void onCreate(Activity act)
	{
		mainActivity = act;
		// Registers on UnityPlayer.currentActivity, not on act.
		TKFrameUtil.RegisterBatteryReceiver();
		
		Log.i("MainAcitvityCallback", "onCreate");
	}
	
	public static void onDestroy(Activity act)
	{
		TKFrameUtil.UnRegisterBatteryReceiver();
		Log.i("MainAcitvityCallback", "onDestroy");
	}
 
	public static void onResume(Activity act)
	{
		Log.i("MainAcitvityCallback", "onResume");
	}
	
	public static void onPause(Activity act)
	{
		Log.i("MainAcitvityCallback", "onPause");
	}
}
