/*
 * One-method callback that receives an int result code.
 */
package com.tencent.tkframe.utils;

/**
 * Callback the game hands to TKFrameUtil.PlayVideo; ZGameMediaPlayer calls OnNotify(0) when the
 * video ends or fails.
 */
public interface ICallback
{
	void OnNotify(int code);
}
