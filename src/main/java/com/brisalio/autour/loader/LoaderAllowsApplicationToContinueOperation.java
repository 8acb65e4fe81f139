package com.brisalio.autour.loader;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Application;

/// The stored content is complete: let the app start on it while the loader goes on checking
/// for updates.
public class LoaderAllowsApplicationToContinueOperation extends Operation
{
	/**
	 * The record passed in is kept, but run hands control to LoaderMediator alone.
	 */
	public LoaderAllowsApplicationToContinueOperation(Application app)
	{
		this.application = app;
	}

	public void run()
	{
		// The record is already the current one; the app starts on the UI thread and this
		// operation waits until it has.
		LoaderMediator.get().applicationCanContinue();
	}

	private Application application;
}
