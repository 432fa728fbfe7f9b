package com.valrono.jsx.sysdkpluginutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.telvonix.sdk.unity.TPFUnitySdk;
import com.tencent.tkframe.utils.MainAcitvityCallback;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player and forwards lifecycle, result and input callbacks to UnityPlayer, the
 * TPFUnitySdk singleton and MainAcitvityCallback.
 */
public class JsxActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;
	
	public static String getSystemModel() 
	{
		return Build.MODEL;
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		TPFUnitySdk.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	// Configuration changed from started Activity
	@Override
	public void onConfigurationChanged( Configuration newConfig ) 
	{
		super.onConfigurationChanged( newConfig );
		mUnityPlayer.configurationChanged( newConfig );
		TPFUnitySdk.getInstance().onConfigurationChanged(newConfig);
	}
	
	// Creating the UnityPlayer and initializing the SDK from started Activity
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		Log.e("jsx", "JsxActivity onCreate => start");
		super.onCreate( savedInstanceState );
		// The player is created before setContentView and before the SDK; later callbacks use
		// mUnityPlayer without a null check.
		mUnityPlayer = new UnityPlayer( this );
		setContentView( mUnityPlayer );
		mUnityPlayer.requestFocus();
		TPFUnitySdk.getInstance().onCreate(this);
		MainAcitvityCallback.onCreate(this);
		
		// NeedAdjustTop reads this static flag, so it stays false until this onCreate has run.
		SYSDKPluginUtil.mIsOppoNoche = getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
		Log.e("jsx", "isOppoNoche => " + SYSDKPluginUtil.mIsOppoNoche);

		String sysType = getSystemModel();
		Log.e("jsx", "sysType => " + sysType);
		
		// getDeviceId needs READ_PHONE_STATE; without it mSysIMEI keeps its prior value, "" on
		// first launch.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) 
		{
			SYSDKPluginUtil.mSysIMEI = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} 
		else 
		{
			Log.e("jsx", "checkSelfPermission => no READ_PHONE_STATE");
		}
		
		// layoutInDisplayCutoutMode exists only from API 28, so older levels skip the field
		// entirely.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) 
		{
			Log.w("activity", "not support layoutInDisplayCutoutMode!");
		} 
		else 
		{
			try
			{				
				Window window = getWindow();
				android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
				// NEVER keeps the window out of the cutout area.
				layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
				window.setAttributes(layoutParams);
			}
			catch (Exception exception)
			{
				Log.e("activity", "not support layoutInDisplayCutoutMode!");
			}
		}
		
		Log.e("jsx", "JsxActivity onCreate => end");
	}
	
	// Quitting the player from started Activity
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// super.onDestroy runs first, then the player quits, then the SDK and MainAcitvityCallback
		// are told.
		mUnityPlayer.quit();
		TPFUnitySdk.getInstance().onDestroy();
		MainAcitvityCallback.onDestroy(this);
	}
	
	// handle generic motion events from Activity
	@Override
	public boolean onGenericMotionEvent( MotionEvent ev ) 
	{
		return mUnityPlayer.injectEvent( ev );
	}
	
	// handle key down events from Activity
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) 
	{
		// keyCode is not used because the KeyEvent carries it; the player's result decides whether
		// the key is consumed.
		return mUnityPlayer.injectEvent( event );
	}
	
	// handle key up events from Activity
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) 
	{
		return mUnityPlayer.injectEvent( event );
	}
	
	// Handling a new intent delivered to the Activity
	@Override
	protected void onNewIntent(Intent oIntent)
	{
		super.onNewIntent(oIntent);
		TPFUnitySdk.getInstance().onNewIntent(oIntent);
	}
	
	// pause the player from paused Activity
	@Override
	protected void onPause() 
	{
		super.onPause();
		mUnityPlayer.pause();
		TPFUnitySdk.getInstance().onPause();
		MainAcitvityCallback.onPause(this);
	}
	
	// handle permission request callback 
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		TPFUnitySdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	// restart the SDK from restarting Activity
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		TPFUnitySdk.getInstance().onRestart();
	}
	
	// resume the player from resuming Activity
	@Override
	protected void onResume() 
	{
		super.onResume();
		mUnityPlayer.resume();
		TPFUnitySdk.getInstance().onResume();
		MainAcitvityCallback.onResume(this);
	}
	
	// start the SDK from started Activity
	@Override
	protected void onStart() 
	{
		Log.e( "jsx", "JsxActivity onStart => start");
		super.onStart();
		
		TPFUnitySdk.getInstance().onStart();			
		Log.e( "jsx", "JsxActivity onStart => end");
	}
	
	// stopping the Activity stops the SDK
	@Override
	protected void onStop() 
	{
		super.onStop();
		TPFUnitySdk.getInstance().onStop();
	}
		
	// handle touch screen motion events from Activity
	@Override
	public boolean onTouchEvent( MotionEvent ev ) 
	{
		return mUnityPlayer.injectEvent( ev );
	}
	
	// Window focus changed from started Activity
	@Override
	public void onWindowFocusChanged( boolean hasFocus ) 
	{
		super.onWindowFocusChanged( hasFocus );
		mUnityPlayer.windowFocusChanged( hasFocus );	
	}
}
