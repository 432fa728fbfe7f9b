/*
 * Relaunches the app by package name after a restart request. A first start posts the launch 500
 * ms later. If the process dies first, START_REDELIVER_INTENT has the system start the service
 * again with the same intent and START_FLAG_REDELIVERY. That pass launches at once and returns
 * START_NOT_STICKY so it is not redelivered again.
 */
package com.tencent.tkframe.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class RestartService extends Service
{
	private String PackageName = null;         //包名
	private static long Delayed = 500;         //延时时间500ms    
	private Handler handler = new Handler();   //handler对象
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)     //当其他Activity调用startService后会执行下面的方法
	{    
		int startMode = Service.START_REDELIVER_INTENT;
		
		if (null == intent)
		{
			Log.i("RestartService", "intent == null");
		}
		else
		{
			Log.i("RestartService", "intent != null");
			PackageName = intent.getStringExtra("PackageName");     //通过Intent从其他Activity获取包名
			// The test is for equality, so a start whose flags also carry START_FLAG_RETRY takes
			// the delayed path.
			if (flags == START_FLAG_REDELIVERY)
			{ //如果flags的值是1
				Log.i("RestartService", "startActivity by redelivery");
				if (PackageName != null)
				{
					startActivity(getPackageManager().getLaunchIntentForPackage(PackageName));
				}
				this.stopSelf();       //销毁掉RestartService
				startMode = Service.START_NOT_STICKY;
			}
			else
			{ //否则是第一次开启Service,第一次开启flags为0 
				handler.postDelayed(new Runnable()
				{
					@Override         
					public void run() 
					{
						Log.i("RestartService", "startActivity by postDelayed");
						if (PackageName != null)
						{
							startActivity(getPackageManager().getLaunchIntentForPackage(PackageName));
						}
						RestartService.this.stopSelf();     //销毁了RestartService
					}
				}, Delayed);
			}
		}
		return startMode;
	}
}
