/*
 * Reads a file's whole length into one byte array, and closes the stream whether or not the read
 * succeeds.
 */
package com.ixrozo.android.livewallpaper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File helpers shared by the frame caches.
 */
public class CommonFunctions
{
	/**
	 * Reads a whole file, as Frames2.createCache does for each frame it packs. A missing or
	 * unreadable file throws an IOException to the caller.
	 */
	public static byte[] getBytesFromFile( File file ) throws IOException
	{
		FileInputStream in = new FileInputStream( file );
		try
		{
			// The array is sized from the file's length before reading. A file that has shrunk
			// since then makes readFully throw EOFException, and only that many bytes are read
			// from a file that has grown.
			byte[] data = new byte[ (int) file.length() ];
			new DataInputStream( in ).readFully( data );
			return data;
		}
		finally
		{
			in.close();
		}
	}
}
