package com.brisalio.autour.loader;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.network.DownloadSet;

/// Asks whether to download a pack's content, giving its size.
public class ConfirmDownloadOperation extends UIConfirmOperation
{
	/**
	 * chosePack: the user has just chosen the pack, so its content is needed rather than an
	 * optional update of the active pack.
	 */
	public ConfirmDownloadOperation(DownloadSet downloadSet, Pack pack, boolean chosePack)
	{
		this.downloadSet = downloadSet;
		this.pack = pack;
		this.chosePack = chosePack;
	}

	/// If automatic, answers yes at once, otherwise asks with a Yes/No dialog and waits.
	@Override public void run()
	{
		// The automatic choice answers yes with no dialog; with no delegate, nobody is told.
		if (makeAutomaticChoice)
		{
			if (delegate != null)
				delegate.responded(true);
			return;
		}

		// Only an update of the already active pack is optional. A pack just chosen, or any other
		// pack, needs its content.
		boolean needed = chosePack || Pack.activePackID() != pack.getPackID();
		String message = (needed ? S.DOWNLOAD_IS_NEEDED() : S.DOWNLOAD_IS_OPTIONAL()) + "\n"
			+ LoaderMediator.formatDownloadSize("%1$.1f %2$s", downloadSet.getDownloadSize());
		LoaderMediator.get().showDialog(new AGChoiceDialog(
			S.DIALOG_TITLE_DOWNLOAD(), message, AGChoiceDialog.Preset.YesNo, action()));

		// This waits once, so run returns after the first wake-up whether or not the choice was
		// made.
		waitAndCheckComplete();
	}

	private DownloadSet downloadSet;
	private Pack pack;
	private boolean chosePack;
}
