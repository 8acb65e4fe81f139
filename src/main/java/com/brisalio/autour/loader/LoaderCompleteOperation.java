/*
 * Finishes a load by making the given Application current and removing everything outside the
 * active pack. Datastore cleans non-active content first. Bundle entries, bundles and packs not in
 * the active pack are then deleted in one SQLite transaction, and finally the mediator is told
 * loading is complete and idle.
 */
package com.brisalio.autour.loader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;

/// Clean up content that doesn't belong to the active pack
public class LoaderCompleteOperation extends Operation
{
	public LoaderCompleteOperation(Application app)
	{
		this.application = app;
	}
	
	public void run()
	{
		// Make the Application current
		this.application.setCurrent();
		
		// Clean out non-active content
		Datastore datastore = new Datastore();
		datastore.clean_non_active(true);
		datastore.finish();
		
		// Delete any non-active bundles
		long packID = Pack.activePackID();
		// The active pack ID is read once, and the same value drives the query and all three
		// deletes.
		SQLiteDatabase connection = Datastore.newConnection();
		connection.beginTransaction();
		Cursor results = connection.rawQuery("SELECT bundle_id FROM bundle WHERE pack_id != ?", new String[] { packID+"" });
		try
		{
			while (results.moveToNext())
			{
				// Each non-active bundle's entries are removed before the bundle rows themselves,
				// all inside the same transaction.
				connection.execSQL("DELETE FROM bundle_entry WHERE bundle_id = ?", new Object[] {results.getLong(0)});
			}
			connection.execSQL("DELETE FROM bundle WHERE pack_id != ?", new Object[] {packID});
			connection.execSQL("DELETE FROM pack WHERE pack_id != ?", new Object[] {packID});
			// Without this mark, endTransaction in the finally block rolls back, so an exception
			// anywhere in the loop undoes every delete; the cursor is closed before the
			// transaction ends and the connection closes.
			connection.setTransactionSuccessful();
		}
		finally
		{
			results.close();
			connection.endTransaction();
			connection.close();
		}
		
		// Tell the Loader we're done
		LoaderMediator.get().loaderIsComplete();
		// These notifications come only after cleanup has finished and the transaction has ended.
		LoaderMediator.get().loaderIsIdle();
	}
	
	private Application application;
}
