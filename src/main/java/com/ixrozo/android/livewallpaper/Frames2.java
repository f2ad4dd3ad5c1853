/*
 * Plays an animation whose frames are raw JPEG resources, and builds a disk cache of them the
 * first time they are used. Each frame is decoded from resources, scaled to the canvas and written
 * as its own JPEG under a "livefire" folder. When the last frame is written, all frames are joined
 * into one .cache file, with a .index file of their byte lengths, and the single-frame files are
 * deleted. checkForCache and initCache then turn the index into offset tables, so
 * getFromOptimizedCache can seek to a frame and decode it from one reused buffer.
 */
package com.ixrozo.android.livewallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Frames2 extends Frames {
	/**
	 * Animation speed
	 */
	private int framesPerSecond = 15;
	
	/**
	 * Number of pictures to display
	 */
	private int frameCount;
	
	/**
	 * Encoding setting for JPEG
	 */
	private int jpegQuality = 80;

	/**
	 * Store on SD card or internal storage?
	 */
	private boolean externalStorage = false;
	
	/**
	 * Are we cached yet?
	 */
	private boolean cached = false;

	/**
	 * Base file name. Identifies frames as [baseFileName]#
	 */
	private String baseFileName = "frame";
	
	/**
	 * Package holding the frame resources.
	 */
	private String packageName = "com.ixrozo.android.livewallpaper.nightbeach";
	
	/**
	 * Base File extension
	 */
	String baseFileExt = ".jpg";
	
	/**
	 * Filename cache for a frame number
	 */ 
	public String[] frameName = new String[getFrameCount()];
	
	/**
	 * Filename path cache for a frame number
	 */ 
	public String[] framePath = new String[getFrameCount()];
	
	/**
	 * Runtime Bitmap cache
	 */
	public Bitmap[] frameCache = new Bitmap[getFrameCount()];
	
	/**
	 * Byte offset of each frame inside the .cache file, indexed by frame number minus one;
	 * initCache fills it as a running sum of the lengths.
	 */
	public long[] frameCachePos = null;
	/**
	 * Byte length of each frame in the .cache file, read from the .index file in frame order.
	 */
	public long[] frameCacheLength = null;
	/**
	 * Shared read buffer sized to the largest frame, so every packed read reuses it; initCache
	 * allocates it and parkCache releases it.
	 */
	private byte[] frameBuffer = null;
	
	/**
	 * Read-only handle to the .cache file; while null, getFromOptimizedCache decodes the
	 * single-frame JPEG files instead.
	 */
	private RandomAccessFile frameCacheFile = null;
	
	String basePath = null;
	
	Context appContext = null;
	
	Resources resources = null;
	
	public  Frames2( Context _appContext, Resources _res )
	{
		super( _appContext, _res );
		appContext = _appContext;
		resources = _res;
	}
	
	
	/**
	 * Clears the cached flag and drops the file handle and buffer, so packed reads stop until
	 * checkForCache loads the index again.
	 */
	public void parkCache()
	{
		setCached( false );
		frameCacheFile = null; 
		frameBuffer = null;
	}
	
	/**
	 * Opens the packed cache and turns the index lengths into offsets: lengths 100, 250 and 80
	 * give positions 0, 100 and 350 and a 250-byte buffer. The index must hold one long per frame,
	 * in frame order, as createCache writes it. An index that is too short raises an IOException,
	 * which leaves the cache marked as not cached.
	 */
	private void initCache()
	{
		try
		{
			File f = new File( getRootStorageDir(), getBaseFileName() + ".cache" );
			File i = new File( getRootStorageDir(), getBaseFileName() + ".index" );
			
			frameCacheFile = new RandomAccessFile( f, "r" );
			FileInputStream fi = new FileInputStream( i );
			DataInputStream din = new DataInputStream( fi );
			
			frameCachePos = new long[ getFrameCount() ];
			frameCacheLength = new long[ getFrameCount() ];

			long pos = 0;
			int frameBufferLength = 0;
			
			for ( int frame = 0; frame < getFrameCount(); ++frame )
			{
				long frameLen = din.readLong();
				if ( frameLen > frameBufferLength ) frameBufferLength = (int) frameLen;
				frameCacheLength[ frame ] = frameLen;
				frameCachePos[ frame ] = pos;
				pos = pos + frameCacheLength[ frame ];
			}
			
			din.close();
			fi.close();
			
			Log.d( "VideoWallpaper", "Frame Cache Length: " + f.length() );
			Log.d( "VideoWallpaper", "Frame Cache: " + f.getAbsolutePath() );
			
			// Allocated after the loop because its size is the largest frame length seen.
			frameBuffer = new byte[ frameBufferLength ];
		}
		catch ( FileNotFoundException fnfe )
		{
			setCached( false );
			Log.d( "VideoWallpaper", fnfe.getMessage() );
			return;
		}
		catch ( IOException ioe )
		{
			setCached( false );
			frameCacheFile = null;
			Log.d( "VideoWallpaper", ioe.getMessage() );
			return;
		}
		setCached( true );
	}
	
	
	/**
	 * Makes sure the frame exists on disk before reading it. If its JPEG file is missing, the raw
	 * resource is decoded, scaled and written, and the last frame also triggers packing. The
	 * bitmap returned always comes from getFromOptimizedCache.
	 */
	@Override
	public Bitmap getFromCache( Canvas c, int frameNum )
	{
		// Stores the bare file name; for internal storage, inCache then replaces it with the full
		// path that the fallback decode reads.
		frameName[ frameNum - 1 ] = getFileName( frameNum );
		if ( !inCache( frameNum ) )
		{
			Log.d( "livefire", "Checking cache..." );
			Bitmap frame = getFrame( frameNum, resources );
			if ( frame == null )
			{
				Log.d( "livefire", "Unable to get frame " + frameNum );
			}
			createOptimizedCache( c, frame, frameNum );
			if ( frame != null )
			{
				// Only the scaled copy is stored and the caller gets a newly decoded bitmap, so
				// the source is recycled here.
				frame.recycle();
			}
		}
		return getFromOptimizedCache( frameNum, isExternalStorage() );
	}
	
	/**
	 * Scales the frame and writes it to the chosen storage. Any exception from scaling or writing
	 * is printed and swallowed, which also skips the packing step for that call.
	 */
	private void createOptimizedCache( Canvas c, Bitmap frame, int frameNum )
	{
		try
		{
			Log.d( "flamelauncher", "Adding " + frameNum + " to cache..." );
			Bitmap scaledImage = getOptimizedFrame( c, frame );
			if ( !isExternalStorage() )
			{
				writeFrameToInternal( frameNum, scaledImage );
			}
			else
			{
				writeFrameToExternal( frameNum, scaledImage );
			}
			
			// Once the last frame is written, pack all frames into one cache file
			if ( !isCached() )
			{
				if ( frameNum == getFrameCount() )
				{
					createCache();
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces any existing .cache and .index files. It then appends the frame JPEGs in order
	 * 1..frameCount to .cache, writes each length as a long to .index and deletes each file once
	 * copied. Finally it reloads through checkForCache.
	 */
	private void createCache()
	{
		Log.d( "VideoWallpaper", "Creating Cache..." );
		File f = new File( getRootStorageDir(), getBaseFileName() + ".cache" );
		File i = new File( getRootStorageDir(), getBaseFileName() + ".index" );
		FileOutputStream fos = null;
		FileOutputStream ios = null;
		DataOutputStream odos = null;
		try
		{
			if ( f.exists() )
			{
				f.delete();
			}
			f.createNewFile();
			
			if ( i.exists() )
			{
				i.delete();
			}
			i.createNewFile();
			
			fos = new FileOutputStream( f );
			ios = new FileOutputStream( i );
			odos = new DataOutputStream( ios );
		}
		catch ( FileNotFoundException fnfe )
		{
			Log.d( "VideoWallpaper", fnfe.getMessage() );
		}
		catch ( IOException ioe )
		{
			Log.d( "VideoWallpaper", ioe.getMessage() );
		}
		
		// Packing runs only when both output streams opened; otherwise the errors are only logged.
		if ( fos != null && ios != null && odos != null )
		{
			File frame;
			byte[] data;
			try
			{
				// Append every frame to the cache file and record its length in the index
				for ( int frameNum = 0; frameNum < getFrameCount(); frameNum++ )
				{
					frame = getFrameFile( frameNum + 1 );
					data = CommonFunctions.getBytesFromFile( frame );
					fos.write( data );
					// The length is read from the file on disk, so the index matches the bytes
					// just appended.
					odos.writeLong( frame.length() );
					frame.delete();
				}
				odos.flush();
				odos.close();
				ios.flush();
				ios.close();
				fos.flush();
				fos.close();
			}
			
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
			}
			// Runs even after a write error, so the cached flag follows whatever files now exist.
			checkForCache();
		}
	}
	
	/**
	 * Deletes frame files left in the livefire folder of the app files directory, checking frame 1
	 * to see if any are there. It marks the cache present only when both .cache and .index exist,
	 * and loads them through initCache, which can clear the flag again on a read error. The return
	 * value says whether the files were found, not whether loading worked.
	 */
	public boolean checkForCache()
	{
		Log.d( "VideoWallpaper", "Checking For Cache..." );
		File root = appContext.getFilesDir();
		File d = new File( root, "livefire" );
		File f;
		f = new File( d, getFileName( 1 ) );
		if ( f.exists() )
		{
			Log.d( "VideoWallpaper", "Cleaning Up v1 Cache..." );
			for ( int frameNum = 0; frameNum < getFrameCount(); frameNum++ )
			{
				f = new File( d, getFileName( frameNum + 1 ) );
				if ( f.exists() )
				{
					f.delete();
				}
			}
		}
	
		f = new File( getRootStorageDir(), getBaseFileName() + ".cache" );
		File i = new File( getRootStorageDir(), getBaseFileName() + ".index" );
		boolean found;
		if ( f.exists() && i.exists() )
		{
			Log.d( "VideoWallpaper", "Frame Cache Found!" );
			setCached( true );
			initCache();
			found = true;
		}
		else
		{
			Log.d( "VideoWallpaper", "Frame Cache NOT Found!" );
			setCached( false );
			found = false;
		}
		return found;
	}

	/**
	 * Base directory for the frame folder and the packed files, chosen by the externalStorage
	 * flag.
	 */
	private File getRootStorageDir()
	{
		return isExternalStorage() ? Environment.getExternalStorageDirectory() : appContext.getCacheDir(); 
	}
	
	/**
	 * Returns a frame's JPEG file and creates the livefire folder if needed; packing reads frames
	 * through it.
	 */
	private File getFrameFile( int frameNum ) {
		File root = getRootStorageDir();
		File d = new File( root, "livefire" );
		if ( !d.exists() )
		{
			d.mkdirs();
		}
		return new File( d, getFileName( frameNum ) );
	}

	/**
	 * Stretches the frame to exactly the canvas size, so cached frames match the surface they were
	 * built for.
	 */
	private Bitmap getOptimizedFrame( Canvas c, Bitmap frame ) {
		return Bitmap.createScaledBitmap( frame, c.getWidth(), c.getHeight(), true );
	}

	/**
	 * Needs a writable external storage root. It writes the frame as a JPEG at jpegQuality and
	 * then recycles it. On failure the file stays absent, so inCache reports it missing on a later
	 * call.
	 */
	private void writeFrameToExternal( int frameNum, Bitmap scaledImage ) {
		File root = Environment.getExternalStorageDirectory();
		if ( root.canWrite() )
		{
			try
			{
				File d = new File( root, "livefire" );
				if ( !d.exists() )
				{
					d.mkdirs();
				}
				File f = new File( d, getFileName( frameNum ) );
				FileOutputStream out = new FileOutputStream( f );
				scaledImage.compress( Bitmap.CompressFormat.JPEG, getJpegQuality(), out );
				out.close();
				scaledImage.recycle();
				Log.d( "livefire", "Added " + frameNum + " to SD Card" );
			}
			catch ( Exception e )
			{
				Log.d( "livefire", "Cannot Write to SD Card" );
				Log.d( "livefire", e.getMessage() );
				e.printStackTrace();
			}
		}
		else
		{
			Log.d( "livefire", "Cannot Write to SD Card ROOT" ); 
		}
	}

	/**
	 * Does the same as the external writer, but under the app cache directory.
	 */
	private void writeFrameToInternal( int frameNum, Bitmap scaledImage ) {
		File root = appContext.getCacheDir();
		Log.d( "livefire", root.getAbsolutePath() ); 
		if ( root.canWrite() )
		{
			try
			{
				File d = new File( root, "livefire" );
				if ( !d.exists() )
				{
					d.mkdirs();
				}
				File f = new File( d, getFileName( frameNum ) );
				FileOutputStream out = new FileOutputStream( f );
				scaledImage.compress( Bitmap.CompressFormat.JPEG, getJpegQuality(), out );
				out.close();
				scaledImage.recycle();
				Log.d( "livefire", "Added " + frameNum + " to internal storage." );
			}
			catch ( Exception e )
			{
				Log.d( "livefire", "Cannot Write to SD Card" );
				Log.d( "livefire", e.getMessage() );
				e.printStackTrace();
			}
		}
		else Log.d( "livefire", "Cannot Write!" );
	}


	/**
	 * Frame numbers are 1-based in names: base "frame" and number 3 give frame3.jpg.
	 */
	@Override
	public String getFileName( int frameNum )
	{
		return getBaseFileName() + frameNum + baseFileExt;
	}


	@Override
	public Bitmap getFromOptimizedCache( int frameNum, boolean FILES_SD )
	{
		Bitmap bm = null;
		
		if ( frameCacheFile != null )
		{
			try
			{
				int fromPos = (int) frameCachePos[ frameNum - 1 ];
				int frameLen = (int) frameCacheLength[ frameNum - 1];
				
				frameCacheFile.seek( fromPos );
				// Reads exactly one frame into the shared buffer; passing frameLen to
				// decodeByteArray makes it ignore leftover bytes from a longer earlier frame.
				frameCacheFile.readFully( frameBuffer, 0, frameLen );
			
				bm = BitmapFactory.decodeByteArray( frameBuffer, 0, frameLen );
				
				return bm;
			}
			catch ( IOException ioe )
			{
				Log.d( "VideoWallpaper", ioe.getMessage() );
			}
		}
		
		// Fallback when the packed file is not open; for internal storage it uses the path that
		// inCache stored in frameName.
		try
		{
			if ( !isExternalStorage() )
			{
				bm = BitmapFactory.decodeFile( frameName[ frameNum - 1 ] );
			}
			else
			{
				bm = BitmapFactory.decodeFile( "/sdcard/livefire/" + getFileName( frameNum ) );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			bm = null;
		}
		return bm;
	}
	
	/**
	 * Looks only for the frame's own JPEG file, not the packed cache. For internal storage it also
	 * stores the full path in frameName.
	 */
	@Override
	public boolean inCache( int frameNum )
	{
		boolean exists = false;
		File f = null;
		String filename = "";
		if ( isExternalStorage() )
		{
			filename = "/sdcard/livefire/" + getFileName( frameNum );
			f = new File( filename );
			exists = f.exists();
		}
		else
		{
			filename = appContext.getCacheDir().getAbsolutePath() + "/livefire/" + getFileName( frameNum );
			frameName[ frameNum - 1 ] = filename;
			f = new File( frameName[ frameNum - 1 ] );
			exists = f.exists();
		}
		
		return exists;
	}

	/**
	 * Looks up a raw resource named base name plus frame number, such as frame7, in packageName's
	 * resources.
	 */
	private Bitmap getFrame( int frame, Resources res )
	{
		int rId = res.getIdentifier( getBaseFileName() + frame,
                "raw", getPackageName());
		return BitmapFactory.decodeResource( res, rId );
	}

	/**
	 * Replaces the per-frame arrays, dropping any stored names. It must run before frames are
	 * read, because those arrays are indexed by frame number minus one.
	 */
	@Override
	public void setFrameCount( int frameCount )
	{
		this.frameCount = frameCount;
		frameName = new String[getFrameCount()];
		framePath = new String [getFrameCount()];
		frameCache = new Bitmap[getFrameCount()];
	}

	@Override
	public int getFrameCount()
	{
		return frameCount;
	}

	@Override
	public void setFramesPerSecond( int framesPerSecond )
	{
		this.framesPerSecond = framesPerSecond;
	}

	@Override
	public int getFramesPerSecond()
	{
		return framesPerSecond;
	}

	@Override
	public void setBaseFileName( String baseFileName )
	{
		this.baseFileName = baseFileName;
	}

	@Override
	public String getBaseFileName()
	{
		return baseFileName;
	}

	@Override
	public void setPackageName( String packageName )
	{
		this.packageName = packageName;
	}

	@Override
	public String getPackageName()
	{
		return packageName;
	}
	
	/**
	 * @param jpegQuality the jpegQuality to set
	 */
	public void setJpegQuality( int jpegQuality )
	{
		this.jpegQuality = jpegQuality;
	}

	/**
	 * @return the jpegQuality
	 */
	public int getJpegQuality()
	{
		return jpegQuality;
	}

	/**
	 * @param extStorage the extStorage to set
	 */
	public void setExternalStorage( boolean extStorage )
	{
		this.externalStorage = extStorage;
	}

	/**
	 * @return the extStorage
	 */
	public boolean isExternalStorage()
	{
		return externalStorage;
	}
	
	private void setCached( boolean cache )
	{
		this.cached = cache;
	}

	public boolean isCached()
	{
		return cached;
	}
}
