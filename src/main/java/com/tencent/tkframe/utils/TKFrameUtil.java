/*
 * Static helpers called from the Unity side, each working through UnityPlayer.currentActivity:
 * network identity, disk and memory sizes, battery values, a subscriber id, APK install, sharing,
 * video playback, restart and local notifications. Several share state across calls. The battery
 * receiver is registered and unregistered through MainAcitvityCallback, and the memory getters
 * read one snapshot that only UpdateMemInfo refreshes. One ZGameMediaPlayer serves every
 * PlayVideo, and one NotificationScheduler is created on the first schedule or unschedule and then
 * reused.
 */
package com.tencent.tkframe.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tencent.tkframe.device.BatteryChangedReceiver;
import com.tencent.tkframe.push.NotificationScheduler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Random;

public class TKFrameUtil
{
	/**
	 * Type codes for GetApnInfo; any other value leaves "UNKNOWN" on Wi-Fi and below API 14.
	 */
	private static final int APN_ID = 0;
	private static final int APN_NAME = 1;
	private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	private static BatteryChangedReceiver batteryChangedReceiver = new BatteryChangedReceiver();				// 点游戏电池电量监听
	private static ZGameMediaPlayer mMediaPlayer = new ZGameMediaPlayer();										// 视频播放器
	static Debug.MemoryInfo ms_memoryInfo = new Debug.MemoryInfo();												// 内存统计工具

	/**
	 * On connected Wi-Fi, type 0 gives the access point's BSSID and type 1 its SSID. Otherwise,
	 * below API 14 it reads the preferred APN row, and from API 14 it returns the active network's
	 * extra info in lower case whatever the type. "UNKNOWN" stays when nothing is found.
	 */
	public static String GetApnInfo(int type)
	{
		String strApnInfo = "UNKNOWN";
		boolean wifiConnected = true; 																			//WiFi是否已连接

		Activity activity = UnityPlayer.currentActivity;
		
		WifiManager mWifiManager = (WifiManager) activity.getSystemService(Activity.WIFI_SERVICE);
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);

		if (mWifiManager.isWifiEnabled() && manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
		{
			wifiConnected = true;
		}
		else
		{
			wifiConnected = false;
		}

		if (wifiConnected)
		{
			if (mWifiManager != null)
			{ 
				try
				{
					if (type == APN_ID)
					{
						WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
						if (mWifiInfo != null)
						{
							strApnInfo = mWifiInfo.getBSSID();
						}
					}
					else if (type == APN_NAME)
					{
						WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
						if (mWifiInfo != null)
						{
							strApnInfo = mWifiInfo.getSSID();
						}
					}
				}catch (Exception e)
				{
					e.printStackTrace();
					Log.e("GetApnInfo3", "Exception happened!");
				}
			}
		}
		else
		{
			// Build.VERSION.SDK holds the API level as a string, so it is parsed before comparing.
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH)   //注意，需android sdk 14以下版本才可用，如果不加判断的话在高版本中会出异常，从而使游戏无法运行
			{  
				ContentResolver resolver = activity.getContentResolver();
				try
				{
					Cursor cr = resolver.query(PREFERRED_APN_URI, null, null, null, null);
					if (cr != null)
					{
						int count = cr.getCount();
						// An empty result closes the cursor and returns at once; otherwise only
						// the first row is read.
						if(count == 0)
						{
							cr.close();
							return "UNKNOWN";
						}
						cr.moveToFirst();
						if (type == APN_ID)
						{
							strApnInfo = cr.getString(cr.getColumnIndex(BaseColumns._ID));
						}
						else if (type == APN_NAME)
						{
							strApnInfo = cr.getString(cr.getColumnIndex(Telephony.Carriers.NAME));
						}

						cr.close();
					}				
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					Log.e("GetApnInfo1", "Exception happened!");
				}
			}
			else   //android sdk 14及以上的处理方法，不使用Cursor方式读取Apn信息
			{ 
				try
				{
					ConnectivityManager conMan = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = conMan.getActiveNetworkInfo();
					if(info != null)
					{
						String apnTypeName = info.getExtraInfo();
						if(apnTypeName != null)
						{
							strApnInfo = apnTypeName.toLowerCase();
						}
					}
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					Log.e("GetApnInfo2", "Exception happened!");
				}
			}
		}
		Log.d("GetApnInfo", "apnInfo:" + strApnInfo);
		return strApnInfo;
	}
	
	// 得到磁盘可用大小
    public static long GetAvailableSize(String path)
    { 
    	StatFs stat = new StatFs(path); 
        stat.restat(path); 
        long blockSize = stat.getBlockSize(); 
        long availableBlocks = stat.getAvailableBlocks(); 
        // Bytes are block size times available blocks, both as long: 4096-byte blocks with
        // 1,000,000 free give 4,096,000,000, past the int range.
        return blockSize * availableBlocks; 
    }
    
	// 获取电池电量
	public static int GetBatteryLevel()
	{
		// Returns the static value as BatteryChangedReceiver last left it; nothing is queried
		// here.
		return BatteryChangedReceiver.ms_level;
	}

	// 获取电池状态
	public static int GetBatteryState()
	{
		return BatteryChangedReceiver.ms_state;
	}

	/**
	 * Returns the subscriber id from TelephonyManager; when none is available it returns a random
	 * string of digits padded on the left with zeros to at least 16 characters.
	 */
	public static String GetDeviceIMEI()
	{
		Log.i("UnityJava", "***Call GetDeviceIMEI Begin****");
		StringBuffer sb = new StringBuffer("");
		TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != telephonyManager)
		{
			String imsi = telephonyManager.getSubscriberId();
			if (null != imsi)
			{
				sb.append(imsi);
			}
		}

		// 取不到时生成随机数字串，不足16位前面补0
		if (sb.length() == 0)
		{
			Random random = new Random(System.currentTimeMillis());
			DecimalFormat df = new DecimalFormat("0");
			// The long is divided by a float, so the remainder is a float; its absolute value is
			// formatted with no decimals, and the loop pads it, so "123" becomes thirteen zeros
			// then "123".
			sb.append(df.format(Math.abs(random.nextLong() % 9999999999999999f)));
			for (int i = sb.length(); i < 16; i++)
			{
				sb.insert(0, '0');
			}
		}
		Log.i("UnityJava", String.format("***Call GetDeviceIMEI End****%s", sb.toString()));
		return sb.toString();
	}

	// 最有用的native内存指标
	public static int GetNativePssMemory()
	{
		// Reads the snapshot UpdateMemInfo last filled, in kB; before the first update it holds a
		// fresh MemoryInfo's values.
		return ms_memoryInfo.nativePss;
	}
	
	// 应该是除native，非dalvik+dso以外的内存
	public static int GetOtherPssMemory()
	{
		return ms_memoryInfo.otherPss;
	}


	// 统计的总内存
	public static int GetTotalPssMemory()
	{
		Log.i("Unity", "getTotalPss: " + ms_memoryInfo.getTotalPss());
		return ms_memoryInfo.getTotalPss();
	}

	// 得到磁盘大小
	@SuppressWarnings("deprecation")
	public static long GetTotalSize(String path)
	{
		StatFs stat = new StatFs(path); 
        stat.restat(path); 
        long blockSize = stat.getBlockSize(); 
        long totalBlocks = stat.getBlockCount(); 
        return blockSize * totalBlocks; 
	}
	
	/**
	 * Opens the system installer for the APK file on the UI thread; with no current activity it
	 * does nothing. FLAG_ACTIVITY_NEW_TASK lets the installer run in its own task.
	 */
	public static void InstallApk(final String path) // 安装path所指定的APK
	{
		final Activity activity = UnityPlayer.currentActivity;
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.i("UnityJava", "Call Intent Begin");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
					activity.startActivity(intent);
					Log.i("UnityJava", "Call Intent End");
				}
			});

		}
	}
	
	public static boolean IsPlayingVideo()
	{
		return mMediaPlayer.IsPlaying();
	}
	
	// 播放视频 这块需要游戏那边添加执行callback的消息循环当中收到后执行callback，因为这块逻辑很重，所以
	// 游戏那边自己处理，比如说到了运行消息处理完成再处理，或者游戏自己做成单开消息处理好了。
	public static void PlayVideo(final String video_path, final ICallback callback)
	{
		// Work runs on the UI thread because the player adds a view to the activity. A call while
		// a player exists is ignored, so the callback fires only for the video already running.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!mMediaPlayer.IsPlaying())
				{
					try
					{
						mMediaPlayer.Play(video_path, callback);
					} catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					} catch (SecurityException e)
					{
						e.printStackTrace();
					} catch (IllegalStateException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
						// A missing asset leaves a player made but never prepared; it is dropped and
						// the callback told, as for a playback error.
						mMediaPlayer.onError(null, 0, 0);
					}
				}
			}
		});
	}
	
	/**
	 * Registering for ACTION_BATTERY_CHANGED, a sticky broadcast, delivers the current battery
	 * state at once and then each change until UnRegisterBatteryReceiver.
	 */
	public static void RegisterBatteryReceiver()
	{
		Activity act = UnityPlayer.currentActivity;
		IntentFilter bat_filter = new IntentFilter();
		bat_filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		if (null != batteryChangedReceiver)
		{
			act.registerReceiver(batteryChangedReceiver, bat_filter);
			Log.i("ApolloZGame", "RegisterBatteryReceiver");
		}
	}
	
	// 重启程序
	@SuppressLint("NewApi") public static void RestartApplication()
	{
		Log.i("ApolloZGame", "RestartApplication");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Context context = UnityPlayer.currentActivity.getApplicationContext();
				
				Intent toStart = new Intent(context, RestartService.class);
				toStart.putExtra("PackageName", context.getPackageName());          //再Intent中传递包名
				Log.i("RestartApplication", "before call startService");
				context.startService(toStart);       //启动RestartService
				Log.i("RestartApplication", "after call startService");
				System.exit(0);
			}
		});
	}
	
	/**
	 * timeSpan goes to the alarm as an absolute wall-clock time in epoch milliseconds, not as a
	 * delay.
	 */
	public static void ScheduleNotification(int notificationId, String title, String content, String params, long timeSpan)
	{
		if (null == notificationCenter)
		{
			notificationCenter = new NotificationScheduler(UnityPlayer.currentActivity);
		}
		
		notificationCenter.scheduleNotification(notificationId, title, content, params, timeSpan);
	}
	
	private static NotificationScheduler notificationCenter;
	
	// 系统分享
	public static void ShareFile(String path)
	{ 
		final Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent(Intent.ACTION_SEND); 
		File file = new File(path);
		
		if (file.exists())
		{
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			// 设置弹出框标题 
			final String title = "TKFrame-发送文件";
			if (title != null && !("".equals(title))) 
			{ // 自定义标题
				activity.startActivity(Intent.createChooser(intent, title)); 
			}
			else
			{ 
				activity.startActivity(intent); 
			} 
		}
	}
	
	/**
	 * Must follow RegisterBatteryReceiver on the same activity, since unregisterReceiver throws
	 * IllegalArgumentException for a receiver not registered there.
	 */
	public static void UnRegisterBatteryReceiver()
	{
		if (null != batteryChangedReceiver)
		{
			UnityPlayer.currentActivity.unregisterReceiver(batteryChangedReceiver);
			Log.i("ApolloZGame", "UnRegisterBatteryReceiver");
		}
	}
	
	public static void UnscheduleNotification(int notificationId)
	{
		if (null == notificationCenter)
		{
			notificationCenter = new NotificationScheduler(UnityPlayer.currentActivity);
		}
		
		notificationCenter.unscheduleNotification(notificationId);
	}

	// 更新内存统计数据，ms_memoryInfo
	public static void UpdateMemInfo()
	{
		Log.i("Unity", "getMemoryInfo");
		Debug.getMemoryInfo(ms_memoryInfo);
	}
}
