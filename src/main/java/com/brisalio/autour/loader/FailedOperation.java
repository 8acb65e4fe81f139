/*
 * Reports a failure to the user as a choice dialog, or answers it on their behalf. In automatic
 * mode, run passes a positive answer straight to any delegate. Otherwise it shows an OK-only or
 * Yes/No dialog and waits for the dialog callback to mark it complete.
 */
package com.brisalio.autour.loader;

import android.support.v4.util.Consumer;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.dialogs.AGChoiceDialog;

/// Posts a choice dialog of a failure.
public class FailedOperation extends UIConfirmOperation
{
	public FailedOperation(String message, boolean justOK)
	{
		this.message = message;
		this.justOK = justOK;
	}
	
	/// If automatic, automatically responds, otherwise, queues a dialog.
	@Override public void run()
	{
		if (makeAutomaticChoice)
		{
			if (delegate != null)
				delegate.responded(true);
		}
		else
		{
			// The callback reports true only for a Positive decision, so dismissing an OK-only
			// dialog any other way reports false; markComplete is what releases the
			// waitAndCheckComplete call below.
			LoaderMediator.get().showDialog(new AGChoiceDialog(
				null,
				this.message,
				justOK ? AGChoiceDialog.Preset.OK : AGChoiceDialog.Preset.YesNo,
				new Consumer<AGChoiceDialog.Decision>() {
					public void accept(AGChoiceDialog.Decision dec)
					{
						delegate.responded(dec == AGChoiceDialog.Decision.Positive);
						markComplete();
					}}));
			
			waitAndCheckComplete();
		}
	}
	
	private String message;
	private boolean justOK;
}
