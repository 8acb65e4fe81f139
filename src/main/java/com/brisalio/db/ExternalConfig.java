/*
 * Lazily loads a device settings file from external storage once per process and keeps it as a
 * shared instance.
 */
package com.brisalio.db;

import android.os.Environment;

import com.brisalio.autour.db.Model;

import java.io.File;

public class ExternalConfig {
	private static ExternalConfig instance;

	public static ExternalConfig get() {
		if (instance == null)
		{
			File externalPath = new File(Environment.getExternalStorageDirectory(), "com.acoustiguide.device.settings");
			try
			{
				if (!externalPath.exists())
					throw new Exception();
				
				// Any failure, including the missing file, falls through to a default instance
				// whose device_name is null.
				instance = Model.objectmapper.readValue(externalPath, ExternalConfig.class);
			}
			catch (Exception e)
			{
				instance = new ExternalConfig();
			}
		}
		return instance;
	}
	
	public String device_name;
}
