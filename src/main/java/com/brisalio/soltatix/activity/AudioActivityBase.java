/*
 * Base activity that pauses or unloads the shared AudioController player whenever the activity is
 * paused, unless a subclass asks to keep playing. Each pause and resume is also passed to
 * BackgroundMediaHandler. onKeyDown records a power-key press and onResume clears it, so onPause
 * can leave audio running when the screen is turning off. finish sets goingBack and onStop clears
 * it through resetActivityTranistionFlags, so subclasses can read goingBack in
 * shouldContinuePlayingOnStop during the onPause that follows a finish.
 */
package com.brisalio.soltatix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.brisalio.component.AudioController;
import com.brisalio.component.BackgroundMediaHandler;

public class AudioActivityBase extends ActivityBase {

	protected boolean goingBack = false;
	protected boolean isPlaying = false;
	protected boolean isPowerButtonPressed = false;
	
	protected void resetActivityTranistionFlags() {
		goingBack = false;
	}
	
    /**
     * Hook for subclasses; returning true makes onPause leave the player and the isPlaying flag
     * untouched.
     */
    protected boolean shouldContinuePlayingOnStop() {
    	return false;
    }

    /**
     * Hook for subclasses; when true, onPause releases the player instead of pausing it.
     */
    protected boolean shouldUnloadAudioOnStop() {
    	return false;
    }
	
	@Override 
	public void finish() {
		goingBack = true;
		super.finish();
	}
	
	@Override
	protected void onPause() {
        BackgroundMediaHandler.onPause();
		// Remember whether audio was playing when the activity was paused.
		if (!shouldContinuePlayingOnStop()) {
			isPlaying = AudioController.get().isPlaying();
		}
		
		boolean isScreenOn = ((PowerManager)this.getSystemService(Context.POWER_SERVICE)).isScreenOn();
		if ( !isPowerButtonPressed && isScreenOn && !shouldContinuePlayingOnStop()) {
			// Screen is on and the pause was not caused by the power button
			if (shouldUnloadAudioOnStop()) {
				// Unloading takes precedence over pausing, and isPlaying keeps the value just
				// captured.
				AudioController.get().unloadPlayer();
			}else if (isPlaying) {
				isPlaying = false;
				AudioController.get().pause();
			}
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
        BackgroundMediaHandler.onResume();
		// Clears the flag so a power press from an earlier screen-off does not stop a later
		// ordinary pause from pausing audio.
		isPowerButtonPressed = false;
		super.onResume();
	}

	public String getCurrentHomeProcessName() {
		// Resolves the default activity for the MAIN/HOME intent and returns the process name it
		// runs in.
		Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);

		// Get the package name of the current Home.
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo.activityInfo.processName;
	}
	
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if ( keyCode ==  KeyEvent.KEYCODE_POWER ) {
			// The key event is still passed on to super; only the flag is recorded here.
			isPowerButtonPressed = true;
		}
		return super.onKeyDown( keyCode, event );
	}

	protected void onStop() {
		// onPause runs before onStop, so the goingBack set by finish is still visible to
		// shouldContinuePlayingOnStop and is cleared only afterwards.
		resetActivityTranistionFlags();
		super.onStop();
	}
}
