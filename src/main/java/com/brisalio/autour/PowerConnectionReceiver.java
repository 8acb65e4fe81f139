package com.brisalio.autour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Follows the plugged state from the sticky battery broadcast that LoaderMediator registers it
 * for. The first delivery only gives the initial state; each later change of the plugged state is
 * passed to {@link LoaderMediator#batteryChargeStateChanged(boolean)}.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
	/**
	 * Null until the first broadcast. That delivery is therefore not reported as a change, and
	 * isCharging is false before it.
	 */
	private Boolean charging = null;

	public synchronized boolean isCharging() {
		return charging != null && charging;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// EXTRA_PLUGGED is 0 on battery and nonzero for any power source; a missing extra counts
		// as unplugged.
		boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		boolean changed;
		synchronized (this) {
			changed = charging != null && charging != plugged;
			charging = plugged;
		}
		if (changed) {
			// This is called outside the lock, so the mediator never runs while holding this
			// receiver's monitor.
			LoaderMediator.batteryChargeStateChanged(plugged);
		}
	}
}
