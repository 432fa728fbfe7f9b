/*
 * Plays one asset video full screen over the activity and reports its end through ICallback. Play
 * releases any earlier player and view, starts preparing from the asset asynchronously, then adds
 * a SurfaceView. Playback starts from onPrepared or surfaceCreated, whichever comes second, since
 * mPrepared and mSurfaceValid must both be true. Completion or error tears everything down and
 * calls OnNotify(0) either way.
 */
package com.tencent.tkframe.utils;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class ZGameMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, android.view.SurfaceHolder.Callback 
{
	private Activity mActivity; // 当前Activity
	private SurfaceView mSurfaceView = null;
	private MediaPlayer mMediaPlayer = null;
	private ICallback mCallback; // 收到新事件后执行这个
	private String mPath;
	private boolean mPrepared;
	private boolean mSurfaceValid; // surfaceValid判断surfaceCreate是否完成(再判断start前执行完成)
	
	//检测或者获得当前视频播放状态和视频显示窗口，可以加载这些方法
	// getAudioSessionId getCurrentPosition getDuration getTrackInfo getVideoHeight setVideoScalingMode
	// getVideoWidth isLooping isPlaying setVideoPath *
	// 这些方法是用来为视频播放设置不同的状态，例如播放视频，重头播放视频等等的
	// pause setDisplay setScreenOnWhilePlaying seekTo setDataSource 
	// prepare start stop release
	// setOnCompletionListener setOnErrorListener setOnInfoListener prepareAsync
	// setOnPreparedListener setAudioStreamType
	
	private void InitMediaPlayer() throws IOException
	{
		// Listeners are attached before prepareAsync so the prepared and error events reach this
		// object.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this); 
        mMediaPlayer.setOnCompletionListener(this); 
        mMediaPlayer.setOnErrorListener(this);
    	
		// Asset paths are relative, so a leading slash is dropped: "/video/intro.mp4" opens
		// "video/intro.mp4".
		if (mPath.charAt(0) == '/')
		{
			String video_path = mPath.substring(1);
			// The player keeps its own handle, so the descriptor is closed once setDataSource
			// returns or throws.
			try (AssetFileDescriptor afd = mActivity.getAssets().openFd(video_path))
			{
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 
			}
		}
		else
		{
			try (AssetFileDescriptor afd = mActivity.getAssets().openFd(mPath))
			{
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 
			}
		}
		mMediaPlayer.prepareAsync();
	}
     
	private void InitSurface()
	{
		// The view fills the parent and, as a media overlay, draws above other surface views of
		// the window; its holder callback decides when playback starts.
		mSurfaceView = new SurfaceView(mActivity);
		mSurfaceView.setVisibility(View.VISIBLE);
		mSurfaceView.setZOrderMediaOverlay(true);	// 视频渲染到顶层
		mSurfaceView.getHolder().addCallback(this);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		//	指定视图的布局参数,如果画面循环调用该函数会出现抖动
		mActivity.addContentView(mSurfaceView, layoutParams);
	}
	
	/**
	 * Clears both start gates, releases an earlier player and detaches an earlier view, so a new
	 * Play or an error leaves nothing behind; mActivity is refreshed from UnityPlayer each time.
	 */
	private void Reset()
	{
		mActivity = UnityPlayer.currentActivity;
		mPrepared = false;
		mSurfaceValid = false;	// surfaceValid 表示surface是否时valid的，前面的surfaceValid表示surfaceCreated是否已经执行完成
		
		if (null != mMediaPlayer)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		if (null != mSurfaceView)
		{
			// 防止第二次回调，会因为mSurfaceView的继承者发生改变
			((ViewGroup) mSurfaceView.getParent()).removeView(mSurfaceView);
			mSurfaceView.setVisibility(View.GONE);
			mSurfaceView = null;
		}
	}
	
	public boolean IsPlaying()
	{
		// True from Play until completion or error, including while preparing or paused, since
		// only a held player is checked.
		return null != mMediaPlayer;
	}

	/**
	 * Order matters: Reset runs first so the old player is gone, and the player is made before the
	 * view so that surfaceCreated finds it to attach the display.
	 */
	public void Play(String path, ICallback callback) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
	{
		Log.i("PlayVideo", "Play");
		mCallback = callback;
		mPath = path;
		
		Reset();
		InitMediaPlayer();
		InitSurface();
	}

	/**
	 * Tears down the player and view directly rather than through Reset, so mPrepared and
	 * mSurfaceValid keep their values until the next Play.
	 */
	@Override 
    public void onCompletion(MediaPlayer mediaPlayer) 
	{ 
		Log.i("PlayVideo", "OnCompletion");
		mMediaPlayer.release(); 
		mMediaPlayer = null;
		
		((ViewGroup) mSurfaceView.getParent()).removeView(mSurfaceView);
		mSurfaceView.setVisibility(View.GONE);
		mSurfaceView = null;
		
		if (null != mCallback)
		{
			mCallback.OnNotify(0); // 视频播放完成回调
		}
    } 
	
	@Override     
	public boolean onError(MediaPlayer player, int what, int extra) 
	{ 
		Log.i("PlayVideo", "onError: what = " + what + ", extra = " + extra);
		Reset();
		
		if (null != mCallback)
		{
			mCallback.OnNotify(0); // 视频播放错误回调
		}
		
		return false; 
	} 
	@Override     
	public void onPrepared(MediaPlayer mediaplayer) 
	{ 
		Log.i("PlayVideo", "OnPrepared");
		mPrepared = true;
		// If the surface is not ready yet, surfaceCreated starts playback later.
		if (mSurfaceValid)
		{
			Log.i("PlayVideo", "start");
			mMediaPlayer.start();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
	{
		Log.i("PlayVideo", "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder)
	{
		Log.i("PlayVideo", "surfaceCreated");
		
		Surface surface = surfaceholder.getSurface();
		// Only a valid surface opens the gate; it is sized to the display's pixels and attached to
		// the player, which starts now if already prepared.
		if (null != surface && surface.isValid())
		{
			mSurfaceValid = true;
			
			// 取得当前显示器图象
			DisplayMetrics dm = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
			int surfaceWidth = dm.widthPixels; 
			int surfaceHeight = dm.heightPixels; 
			// 设置surface大小
			surfaceholder.setFixedSize(surfaceWidth, surfaceHeight);
			
			mSurfaceView.setZOrderMediaOverlay(true);
			if (null != mMediaPlayer)
			{
				mMediaPlayer.setDisplay(surfaceholder);
				//	此函数用来设置显示视频的SurfaceHolder ,这里SurfaceView显示视频的关键方法 
				if (mPrepared)
				{
					Log.i("PlayVideo", "start");
					mMediaPlayer.start();
				}
			}
		}
		else
		{
			Log.e("PlayVideo", "surfaceCreated failed");
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder)
	{ 
		Log.i("PlayVideo", "surfaceDestroyed");
		// A later surfaceCreated re-attaches the display and starts again, since mPrepared stays
		// true, so losing the surface pauses playback rather than stopping it.
		mSurfaceValid = false;
		// surface消失的时候，就要停止播放视频等待消息    
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) 
        {    
    	    Log.i("PlayVideo", "pause");
    	    mMediaPlayer.pause();
        } 
	}
}
