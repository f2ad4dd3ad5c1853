/*
 * Supplies numbered animation frames that are stored as raw resources, named from a base file name
 * plus the frame number, and keeps a canvas-sized JPEG copy of each one on disk. getFromCache
 * looks for the stored copy. If it is missing, it decodes the raw resource, scales it to the
 * canvas and writes it at quality 80 into a livefire folder, in app internal storage or, when
 * FILES_SD is set, on external storage. getFromOptimizedCache decodes that copy. In internal mode
 * it reads the path that inCache recorded in frameName, so getFromCache must have run for a frame
 * first.
 */
package com.ixrozo.android.livewallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class Frames {

	/**
	 * Starts at zero; the per-frame arrays below are sized from it and are replaced by
	 * setFrameCount.
	 */
	private int frameCount;
	private int framesPerSecond = 15;
	public boolean FILES_SD = false;
	Context appContext = null;
	Resources resources = null;

    private String baseFileName = "frame";
	private String packageName = "com.ixrozo.android.livewallpaper.nightbeach";
	String baseFileExt = ".jpg";

	/**
	 * Built during field initialization while frameCount is still zero, so these arrays stay empty
	 * until setFrameCount replaces them. Entry frameNum - 1 belongs to frame frameNum.
	 */
	public String[] frameName = new String[getFrameCount()];
	public String[] framePath = new String[getFrameCount()];
	public Bitmap[] frameCache = new Bitmap[getFrameCount()];
	
	String basePath = null;
	
	public Frames(Context context, Resources resources) {
		super();
		appContext = context;
		this.resources = resources;
	}
	
	public Bitmap getFromCache(Canvas canvas, int frameNum) {
		// Holds only the bare file name until inCache replaces it with the full internal path.
		frameName[frameNum-1] = getFileName(frameNum);
		if(inCache(frameNum)==false){
			Log.d("livefire", "Checking cache...");
			Bitmap bm = getFrame(frameNum, resources);
			if(bm == null) {
				Log.d("livefire", "Unable to get frame " + frameNum);
			}
			else {
				createOptimizedCache(canvas, bm, frameNum);
				// The raw frame is no longer needed once its scaled copy is written; only the
				// on-disk copy is read later.
				bm.recycle();
			}
		}
		return getFromOptimizedCache(frameNum, FILES_SD);
	}

	private void createOptimizedCache(Canvas canvas,
			Bitmap bm, int frameNum) {
		// Matches the current canvas size and keeps the source bitmap's pixel config.
		Bitmap scaledImage = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), bm.getConfig()); 
		try {
			Log.d("flamelauncher", "Adding " + frameNum + " to cache...");
			Canvas compressorCanvas = new Canvas();
			compressorCanvas.setBitmap(scaledImage);
			Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight()); 
			// Stretches the whole frame to the canvas without keeping its aspect ratio, for
			// example 480x800 onto 720x1280.
			compressorCanvas.drawBitmap(bm, src, dst, null);						
			
			if(!FILES_SD) {
				File root = appContext.getFilesDir();
				Log.d("livefire", root.getAbsolutePath());
				// If the folder is not writable, nothing is stored, and the next getFromCache for
				// this frame tries again.
				if(root.canWrite()) {
					try {
						File folder = new File(root, "livefire");
						if(!folder.exists())
						{
							folder.mkdirs();
						}
						File f = new File(folder, getFileName(frameNum));
						FileOutputStream out = new FileOutputStream(f);
						// Written as JPEG at quality 80, matching the default .jpg extension in
						// getFileName.
						scaledImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.close();
						scaledImage.recycle();
						Log.d("livefire", "Added " + frameNum + " to internal storage.");	
					}
					catch(Exception e) {
						Log.d("livefire", "Cannot Write to SD Card");
						Log.d("livefire", e.getMessage());
						e.printStackTrace();							
					}					
				}
				else {
					Log.d("livefire", "Cannot Write!");						
				}
			}
			else {
				File root = Environment.getExternalStorageDirectory();
				if(root.canWrite()) {
					try {
						File folder = new File(root, "livefire");
						if(!folder.exists())
						{
							folder.mkdirs();
						}
						File f = new File(folder, getFileName(frameNum));
						FileOutputStream out = new FileOutputStream(f);
						scaledImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.close();
						scaledImage.recycle();
						Log.d("livefire", "Added " + frameNum + " to SD Card");	
					}
					catch(Exception e) {
						Log.d("livefire", "Cannot Write to SD Card");
						Log.d("livefire", e.getMessage());
						e.printStackTrace();							
					}					
				}
				else {
					Log.d("livefire", "Cannot Write to SD Card ROOT");						
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 					
	}

	public String getFileName( int frameNum) {
		// With the defaults, frame 7 gives frame7.jpg.
		return getBaseFileName() + frameNum + baseFileExt;
	}
	
	public Bitmap getFromOptimizedCache(int frameNum, boolean FILES_SD) {
		Bitmap bitmapImage = null;		
		try {
			if(!FILES_SD) {
				// Uses the full path that inCache stored for this frame.
				bitmapImage = BitmapFactory.decodeFile(frameName[frameNum-1]);
			}
			else {
				// External mode reads from a fixed /sdcard/livefire path instead of frameName.
				bitmapImage = BitmapFactory.decodeFile("/sdcard/livefire/"+getFileName(frameNum));
			}
			return bitmapImage;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	

	/**
	 * In internal mode this also records the frame's full path in frameName, even when the file is
	 * absent.
	 */
	public boolean inCache(int frameNum) {
		if(FILES_SD) {				
			File f = new File("/sdcard/livefire/"+getFileName(frameNum));
			if(f.exists()) {
				return true;
			}
		}
		else {
			File folder = appContext.getFilesDir();
			frameName[frameNum-1] = folder.getAbsolutePath() + "/livefire/"+getFileName(frameNum); 
			File f = new File(frameName[frameNum-1]);						
			if(f.exists()) {
				return true;
			}
		}
		return false;
	}

	private Bitmap getFrame(int frame, Resources resources) { 
        // getIdentifier returns 0 when no raw resource matches, for example when packageName
        // differs from the installed package.
        int id = resources.getIdentifier(getBaseFileName()+frame, "raw", getPackageName());
        return BitmapFactory.decodeResource(resources, id);
	}
	
	/**
	 * Replaces all three arrays, discarding any frame paths recorded so far.
	 */
	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
		frameName = new String[getFrameCount()];
		framePath = new String[getFrameCount()];
		frameCache = new Bitmap[getFrameCount()];
	}

	public int getFrameCount() {
		return frameCount;
	}

	public void setFramesPerSecond(int framesPerSecond) {
		this.framesPerSecond = framesPerSecond;
	}

	public int getFramesPerSecond() {
		return framesPerSecond;
	}

	public void setBaseFileName(String baseFileName) {
		this.baseFileName = baseFileName;
	}

	public String getBaseFileName() {
		return baseFileName;
	}

	/**
	 * Used by getFrame to look up the raw frame resources.
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}
}
