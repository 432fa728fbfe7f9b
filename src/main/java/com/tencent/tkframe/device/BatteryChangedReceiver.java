/*
 * Keeps the latest battery charge and status in static fields each time a battery-changed
 * broadcast arrives. Readers get the last values seen, or the initial 0 and unknown before the
 * first broadcast.
 */
package com.tencent.tkframe.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Receives ACTION_BATTERY_CHANGED and keeps the last battery figures for TKFrameUtil:
 * ms_level is the charge in percent, ms_state the BatteryManager.BATTERY_STATUS_* value.
 */
public class BatteryChangedReceiver extends BroadcastReceiver
{
	public static int ms_level = 0;
	public static int ms_state = BatteryManager.BATTERY_STATUS_UNKNOWN;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Other actions are ignored, so the stored figures change only on battery updates.
		if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
		{
			return;
		}
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		// A default scale of 100 treats a level without EXTRA_SCALE as a percentage already; with
		// scale 200 and level 150, the stored value is 75.
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// The level is given out of EXTRA_SCALE; it is kept as a percentage.
		ms_level = scale > 0 ? level * 100 / scale : level;
		ms_state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
	}
}
