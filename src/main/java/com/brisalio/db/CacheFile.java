/*
 * Persists one value of type T to a fixed file as a binary stream, leaving the byte layout to
 * subclasses through doWrite and doRead. write and read own opening and closing the stream and log
 * every failure instead of throwing. read returns null when the file is missing or unreadable, and
 * emptyValue gives callers a starting value for that case.
 */
package com.brisalio.db;

import com.brisalio.util.TristanLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class CacheFile<T> {
	private File file;

	public CacheFile(File file) {
		this.file = file;
	}

	public void write(T value) {
		DataOutputStream stream = null;
		try
		{
			stream = new DataOutputStream(new FileOutputStream(file));
			doWrite(stream, value);
		}
		catch (Exception e)
		{
			TristanLogger.error(e);
			// A failed write removes the partial file, so a later read fails and returns null
			// instead of loading half-written data.
			file.delete();
		}
		finally
		{
			try
			{
				if (stream != null) stream.close();
			}
			catch (IOException e)
			{
				TristanLogger.error(e);
			}
		}
	}

	public T read() {
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(new FileInputStream(file));
			return doRead(stream);
		}
		catch (Exception e)
		{
			TristanLogger.error(e);
		}
		finally
		{
			try
			{
				if (stream != null) stream.close();
			}
			catch (IOException e)
			{
				TristanLogger.error(e);
			}
		}
		// Reached only when opening or doRead threw.
		return null;
	}

	protected abstract void doWrite(DataOutputStream stream, T value) throws Exception;
	protected abstract T doRead(DataInputStream stream) throws Exception;
	public abstract T emptyValue();
}
