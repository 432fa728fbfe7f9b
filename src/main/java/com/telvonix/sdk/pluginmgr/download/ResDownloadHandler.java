/*
 * Bridges one OkDownload task to the plugin manager's DownloadStatusListener callbacks. It tracks
 * bytes done against the total and turns them into a whole percent, which is kept for
 * getDownloadProgress and sent to every listener. It maps the task's end to onComplete, or to
 * onError carrying the end cause's name. Listeners are called in registration order.
 */
package com.telvonix.sdk.pluginmgr.download;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.telvonix.sdk.pluginmgr.model.TPFPluginInfo;
import com.telvonix.sdk.util.TPFLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ResDownloadHandler extends DownloadListener4WithSpeed implements DownloadHandler {
	private static final String TAG = "TPF_ResDownload";
	private final TPFPluginInfo mPluginInfo;
	private final DownloadTask mDownloadTask;
	private int mDownloadProgress;
	private List<DownloadStatusListener> mDownloadStatusListenerList;
	private long mOffset = 0L;
	/**
	 * Starts at 1 so that a progress call arriving before infoReady clamps the offset to 0 and
	 * reports 0%.
	 */
	private long mLength = 1L;

	ResDownloadHandler(TPFPluginInfo pluginInfo, DownloadTask downloadTask) {
		mDownloadStatusListenerList = new ArrayList<>();
		mPluginInfo = pluginInfo;
		mDownloadTask = downloadTask;
	}

	@Override
	public void taskStart(DownloadTask task) {
		TPFLog.d(TAG, "task start");
	}

	@Override
	public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
		// When resuming from a breakpoint the offset is already non-zero, so the first percent
		// reflects bytes saved earlier.
		mOffset = info.getTotalOffset();
		mLength = info.getTotalLength();
		//Download Bytes
		TPFLog.d(TAG,"info ready:offset " + mOffset + " length:" + mLength);
		// Clamping to one byte short keeps the percent below 100 until taskEnd reports completion;
		// with 500 of 500 bytes, offset 499 gives 99.
		if (mOffset >= mLength) {
			mOffset = mLength - 1;
		}

		// With a total of 0, no percent is reported and the previous value stays.
		if(mLength != 0)
		{
			onDownloadProgress((int)(mOffset * 100L / mLength));
		}
	}

	@Override
	public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaders) {

	}

	@Override
	public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders) {

	}

	@Override
	public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator blockSpeed) {

	}

	@Override
	public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
		// currentOffset counts the task's bytes so far, so the same clamp and percent as in
		// infoReady apply; 250 of 1000 bytes gives 25.
		mOffset = currentOffset;
		TPFLog.d(TAG,"info progress:offset " + mOffset + " length:" + mLength);
		if (mOffset >= mLength) {
			mOffset = mLength - 1;
		}

		if(mLength != 0)
		{
			onDownloadProgress((int)(mOffset * 100L / mLength));
		}
	}

	@Override
	public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {

	}

	@Override
	public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
		TPFLog.d(TAG,"taskEnd ");
		// Every other end cause, a cancel included, is reported as an error named after the cause.
		if (cause == EndCause.COMPLETED) {
			onComplete();
		} else {
			onError(cause.name());
		}
	}

	@Override
	public int  getDownloadProgress() {
		return mDownloadProgress;
	}

	@Override
	public void cancelDownload() {
		mDownloadTask.cancel();
	}

	@Override
	public void registerListener(DownloadStatusListener downloadStatusListener) {
		if (null != downloadStatusListener) {
			mDownloadStatusListenerList.add(downloadStatusListener);
		} else {
			TPFLog.e(TAG, "registerListener: listener is null");
		}
	}

	private void onComplete() {
		for (DownloadStatusListener listener : mDownloadStatusListenerList) {
			listener.onComplete(mPluginInfo);
		}
	}

	private void onError(String errorDesc) {
		for (DownloadStatusListener listener : mDownloadStatusListenerList) {
			listener.onError(mPluginInfo, errorDesc);
		}
	}

	private void onDownloadProgress(int progress) {
		mDownloadProgress = progress;
		for (DownloadStatusListener listener : mDownloadStatusListenerList) {
			listener.onProgress(mPluginInfo, progress);
		}
	}
}
