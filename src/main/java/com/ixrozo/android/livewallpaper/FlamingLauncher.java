/*
 * Plays a looping animation of numbered image frames, supplied by a Frames object, as a live
 * wallpaper. Each engine draws one frame per drawFrame call, which then reschedules itself on the
 * shared Handler while the wallpaper is visible. During the first pass through the frames,
 * getBitmap has Frames store a canvas-sized copy of each frame, a progress overlay is drawn, and
 * frames advance every 10 ms. Once the frame counter wraps, playback switches to the configured
 * frames per second. Surface and offset changes clear canvasHeight so that the next draw re-reads
 * the canvas size.
 */
package com.ixrozo.android.livewallpaper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class FlamingLauncher extends WallpaperService {
	
	/**
	 * Shared by every engine of this service; each engine posts and removes only its own
	 * mDrawFrame runnable.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Configured once in onCreate and passed to every draw; drawImage changes its color and style
	 * while drawing the loading bar.
	 */
	private final Paint mPaint = new Paint();
	
	@Override
	public void onCreate() {
		super.onCreate();
		initPaint(mPaint);
	}

	private void initPaint(Paint paint) {
    	paint.setColor(Color.WHITE);
    	paint.setAntiAlias(true);
    	paint.setStrokeWidth(2);
    	paint.setStrokeCap(Paint.Cap.ROUND);
    	paint.setStyle(Paint.Style.STROKE);
    
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		LiveWallpaperEngine engine =  new LiveWallpaperEngine();
		// Frames sizes its per-frame arrays from its frame count, so frame lookups rely on that
		// count.
		engine.setFrames(new Frames(getApplicationContext(), getResources()));
		return engine;
	}
	
	public class LiveWallpaperEngine extends Engine {
		
		/**
		 * Frame numbers are 1-based; Frames indexes its arrays with frameNum - 1.
		 */
		private int currentFrameNumber = 1;
		final SurfaceHolder holder = getSurfaceHolder();
		final boolean FILES_SD = false;
		Bitmap pleaseWait = null;
		/**
		 * Stays false during the first pass through the frames. advanceFrame sets it when the
		 * counter wraps, which switches getBitmap to plain lookups and drawFrame to timed
		 * playback.
		 */
		boolean cachePopulated = false;
		Resources resources = getResources();
		Frames frames = null; 
		long frameStartTime = 0;
		long frameLoadedTime = 0;
		/**
		 * Zero means the size is unknown; drawImage then reloads both values from the next locked
		 * canvas.
		 */
		int canvasHeight = 0;
		int canvasWidth = 0;

       public void setFrames(Frames newFrames) {
    	   frames = newFrames;
       }
		
		/**
		 * Before the cache is populated, getFromCache writes a missing frame file and records its
		 * path; afterwards only the stored file is decoded. Either path gives null if decoding
		 * fails.
		 */
		private Bitmap getBitmap(Canvas canvas, int frameNum) {
			Bitmap bm = null;
			if(cachePopulated) {
				bm = frames.getFromOptimizedCache(frameNum, FILES_SD);
			}
			else {
				bm = frames.getFromCache(canvas, frameNum);
				if(bm == null) {
					bm = frames.getFromOptimizedCache(frameNum, FILES_SD);
				}
			}
			return bm;
		}
		
		private void drawImage(SurfaceHolder holder, int frameNum, Paint paint, Resources resources, boolean cachePending) {
			
			// lockCanvas gives null when the surface is not ready, and the whole draw is then
			// skipped.
			Canvas canvas = holder.lockCanvas();
			Bitmap frame = null;
			if(canvasHeight == 0 && canvas != null) {
				resetCanvasSize(canvas);
			}
			if(canvas != null) {
				try {
					frame = getBitmap(canvas, frameNum);
					if (frame != null) {
						/** Rotate the frame when the canvas is wider than it is tall. */
						
						if(canvasHeight < canvasWidth) {
							// The rotation is about the origin, so the bitmap is placed at minus
							// the canvas height in the rotated coordinates.
							canvas.rotate(-90.0f);
							canvas.drawBitmap(frame, canvas.getHeight() * -1,  0.0f, paint);
						}
						else {
							canvas.drawBitmap(frame, 0f, 0f, paint); 							
						}
						if(cachePending) {
							if(pleaseWait == null) {
								pleaseWait = BitmapFactory.decodeResource(resources, resources.getIdentifier("pleasewait", "drawable", getPackageName()));
					    	}
							// Centers the loading image: a 200-pixel-wide image on a 720-pixel
							// canvas starts at x = 260.
							int pleaseWaitX = (canvas.getWidth()/2) - (pleaseWait.getWidth()/2);  
							int pleaseWaitY = (canvas.getHeight()/2) - (pleaseWait.getHeight()/2);
							canvas.drawBitmap(pleaseWait, pleaseWaitX, pleaseWaitY, null)  ;  
							// Example: frame 30 of 120 gives 0.25. With a 200-pixel image, wid100
							// is 160 and the bar starts 20 pixels in, so it is filled 40 pixels
							// wide.
							float progress = (float)frameNum/frames.getFrameCount();							
							float wid100 = Math.round(pleaseWait.getWidth()*.80); 
							int progressX = (int)Math.round(pleaseWaitX+(pleaseWait.getWidth()*.10));
							int progressY = (int)Math.round(pleaseWaitY+(pleaseWait.getHeight()*.675));
							Log.d("livefire", progress+ " " + wid100);
							int progressWidth = Math.round(wid100*progress); 
							paint.setColor(Color.YELLOW);
							paint.setStyle(Paint.Style.FILL_AND_STROKE);
							canvas.drawRect(progressX, progressY, progressX+progressWidth, progressY+5, paint);
							paint.setColor(Color.GRAY);
							paint.setStyle(Paint.Style.STROKE);
							// The gray outline is drawn 4 pixels outside the full-width bar, so
							// the fill grows inside it.
							canvas.drawRect(progressX-4, progressY-4, (int)(wid100)+progressX+4, progressY+9, paint);  
						}
						// Each frame is decoded afresh per draw, so its pixels are freed once it
						// has been drawn.
						frame.recycle();
					}
				   } finally {
						// Posting in finally releases the canvas even if decoding or drawing
						// throws.
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
					}
				}
		}	
				
		private void resetCanvasSize(Canvas canvas) {
			canvasHeight = canvas.getHeight();
			canvasWidth = canvas.getWidth();
		}

		private final Runnable mDrawFrame = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private boolean mVisible;
		
		public LiveWallpaperEngine() {
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawFrame);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawFrame);
			}
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Forces drawImage to re-read the new canvas size before drawing.
			canvasHeight = 0;
			drawFrame();
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			canvasHeight = 0;
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawFrame);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			canvasHeight = 0;
			drawFrame();
		}
		
		void drawTouchPoint(Canvas c) {
			
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
		}

		long startTime=0;
		long endTime=0;
		long frameTime=0;
		long timeTaken=0;
		
		void drawFrame() {
			
			startTime = System.currentTimeMillis();
		
    	    drawImage(holder, currentFrameNumber, mPaint, resources, !cachePopulated);
			// Clears any pending callback before reposting, so at most one draw is queued.
			mHandler.removeCallbacks(mDrawFrame);
			if (mVisible) {
				
				endTime = System.currentTimeMillis();	
	    		/** If cache is populated and so we can run the frames at the specified FPS
	    		 * otherwise, we just want to run as fast as possible to reduce load time.
	    		 */
				if(cachePopulated) {
					// At 15 fps this is 1000/15 = 66 ms in integer division.
					frameTime = 1000/frames.getFramesPerSecond();
					timeTaken = endTime-startTime; 
					if(frameTime>timeTaken) {
						advanceFrame();
						mHandler.postDelayed(mDrawFrame, frameTime);	
					}
					else {
						// Use skipped frames value to "catch up" to the proper frame to display
						// based on the fps.
						advanceFrame(Math.round(timeTaken/frameTime));
						mHandler.postDelayed(mDrawFrame, frameTime);	
					}
				}
				else {
					// While loading, frames advance one at a time every 10 ms so that every frame
					// gets stored.
					advanceFrame();
					mHandler.postDelayed(mDrawFrame, 10);
				}
			}
		}

		/**
		 * Adds the skipped count and wraps to 1 once the number reaches frameCount - 1; the wrap
		 * marks the cache populated.
		 */
		private void advanceFrame(int skippedFrames) {
			currentFrameNumber = currentFrameNumber + skippedFrames;
			if(currentFrameNumber >= frames.getFrameCount()-1) {
				cachePopulated = true;
				currentFrameNumber = 1;
			}
		}

		/**
		 * With 120 frames, frame 120 is shown and the next call wraps to 1.
		 */
		private void advanceFrame() {
			currentFrameNumber++;
			if(currentFrameNumber > frames.getFrameCount()) {
				cachePopulated = true;
				currentFrameNumber = 1;
			}
		}
	}	
}
