/*
 * Forwards the Application's lifecycle callbacks to the TPFUnitySdk singleton, logging before and
 * after most of them. Each override calls super first and then hands the SDK the same arguments,
 * adding this Application where the SDK method takes it.
 */
package com.valrono.jsx.sysdkpluginutil;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.telvonix.sdk.unity.TPFUnitySdk;

public class JsxApp extends Application 
{
	public JsxApp()
	{
		super();
	}
	
	// attach Base Context From App
	@Override
    protected void attachBaseContext(Context base) 
    {
		Log.v("JsxApp", "[attachBaseContext] start=> ");
        // super must run first so this Application already has its base context when the SDK
        // receives both it and base.
        super.attachBaseContext(base);
        TPFUnitySdk.getInstance().onAttachBaseContext(this, base);
        Log.v("JsxApp", "[attachBaseContext] end=> ");
    }
	
	// On Configuration Changed From App
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		Log.v("JsxApp", "[onConfigurationChanged] start=> ");
		super.onConfigurationChanged(newConfig);
		TPFUnitySdk.getInstance().onConfigurationChanged(this, newConfig);
		Log.v("JsxApp", "[onConfigurationChanged] end=> ");
	}
	
	// on Create From App
	@Override
	public void onCreate() 
	{
		Log.v("JsxApp", "[onCreate] start=> ");
		super.onCreate();
		TPFUnitySdk.getInstance().onCreate(this);
		Log.v("JsxApp", "[onCreate] end=> ");
	}
	
	// On Low Memory From App
	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		TPFUnitySdk.getInstance().onLowMemory(this);
	}
	
	// On Trim Memory From App
	@Override
	public void onTrimMemory(int level) 
	{
		Log.v("JsxApp", "[onTrimMemory] start=> ");
		super.onTrimMemory(level);
		// The framework's trim level is passed through unchanged for the SDK to act on.
		TPFUnitySdk.getInstance().onTrimMemory(this, level);
		Log.v("JsxApp", "[onTrimMemory] end=> ");
	}
}
