/*
 * Runs a live wallpaper that plays a Frames2 animation. onCreateEngine gives each engine its own
 * Frames2, and the engine draws one frame per drawFrame call and reschedules itself on a shared
 * Handler while visible. Until the cache is complete, each draw also builds one frame and shows a
 * progress bar, and frames advance every 10 ms. After that, playback is paced to framesPerSecond.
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

public class VideoWallpaperBase extends WallpaperService {

	private final Handler mHandler = new Handler();
	private final Paint mPaint = new Paint();

	@Override
	public void onCreate() {
		super.onCreate();

		initPaint( mPaint );
	}

	private void initPaint( Paint paint )
	{
		paint.setColor( Color.WHITE );
		paint.setAntiAlias( true );
		paint.setStrokeWidth( 2 );
		paint.setStrokeCap( Paint.Cap.ROUND );
		paint.setStyle( Paint.Style.STROKE );
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public Engine onCreateEngine()
	{
        LiveWallpaperEngine e = new LiveWallpaperEngine();
        Frames2 frames = new Frames2( getApplicationContext(), getResources() );
        e.setFrames( frames );
        return e;
	}

	public class LiveWallpaperEngine extends Engine {

		/**
		 * 1-based, matching the Frames2 file and array numbering.
		 */
		private int currentFrameNumber = 1;
		final SurfaceHolder holder = getSurfaceHolder();
		final boolean FILES_SD = false;
		Bitmap pleaseWait = null;
		Resources resources = getResources();
		/**
		 * Set by onCreateEngine right after construction; every drawing path uses it.
		 */
		Frames2 frames = null;
		long frameStartTime = 0;
		long frameLoadedTime = 0;
		int canvasHeight=0;
		int canvasWidth=0;
		
		private boolean mVisible;
		
		public void setFrames( Frames2 newFrames )
		{
			frames = newFrames;
		}
		
		/**
		 * Reads the packed cache once it is built. Before that, getFromCache builds the frame, and
		 * a direct cache read is tried if it returns null.
		 */
		private Bitmap getBitmap( Canvas c, int frameNum )
		{
			Bitmap bm;
			if ( frames.isCached() )
				bm = frames.getFromOptimizedCache( frameNum, FILES_SD );
			else
			{
				bm = frames.getFromCache( c, frameNum );
				if ( bm == null ) bm = frames.getFromOptimizedCache( frameNum, FILES_SD );
			}
			return bm;
		}

		private void drawImage( SurfaceHolder holder, int frameNum, Paint paint, Resources resources, boolean wait )
		{
			Canvas c = holder.lockCanvas();
			
			// Canvas size is read on the first locked canvas after a reset, because the surface
			// callbacks set canvasHeight to 0.
			if ( canvasHeight == 0 && c != null ) resetCanvasSize( c );
			
			if ( c != null )
			{
				try
				{
					Bitmap frame = getBitmap( c, frameNum );
					
					if ( frame != null )
					{
						// Landscape surfaces get the frame turned a quarter turn; after
						// rotate(-90), drawing at x = -height brings the bitmap back into the
						// visible area.
						if ( canvasHeight < canvasWidth )
						{
							c.rotate( -90 );
							c.drawBitmap( frame, c.getHeight() * -1, 0, paint );
						}
						else
						{
							c.drawBitmap( frame, 0, 0, paint );
						}
						
						// Loading overlay: the bar fills frameNum/frameCount of 80% of the image
						// width, so frame 5 of 20 on a 200-pixel image gives 0.25 × 160 = 40
						// pixels.
						if ( wait )
						{
							if ( pleaseWait == null )
							{
								pleaseWait = BitmapFactory.decodeResource( resources,
										resources.getIdentifier(
														"pleasewait", "drawable", getPackageName() ) );
							}
							int pleaseWaitX = (c.getWidth()  / 2) - (pleaseWait.getWidth() / 2);
							int pleaseWaitY = (c.getHeight() / 2) - (pleaseWait.getHeight() / 2);
							c.drawBitmap( pleaseWait, pleaseWaitX, pleaseWaitY, null );

							//Fraction loaded
							float progress = (float) frameNum / frames.getFrameCount();
							float wid100 = Math.round( pleaseWait.getWidth() * 0.8 );
							int progressX = (int) Math.round( pleaseWaitX + (  pleaseWait.getWidth() * 0.1 ) );
							int progressY = (int) Math.round( pleaseWaitY + (  pleaseWait.getHeight() * .675 ) );
							
							Log.d( "livefire", progress + " " + wid100 );
							
							int widFill = Math.round( progress * wid100 );

							// These calls change the shared paint, which is left gray with a
							// stroke style for later draws.
							paint.setColor( Color.YELLOW );
							paint.setStyle( Paint.Style.FILL_AND_STROKE );
							c.drawRect( progressX, progressY, progressX + widFill, progressY + 5, paint );

							paint.setColor( Color.GRAY );
							paint.setStyle( Paint.Style.STROKE );
							c.drawRect( progressX - 4, progressY - 4, progressX + (int) wid100 + 4, progressY + 9, paint );
						}
						
						// Each draw decodes a new bitmap, so it is recycled once drawn.
						frame.recycle();
					}
				}
				finally
				{
					if ( c != null ) holder.unlockCanvasAndPost( c );
				}
			}
		}

		private void resetCanvasSize( Canvas c )
		{
			canvasHeight = c.getHeight();
			canvasWidth = c.getWidth();
		}
		
		@Override
		public void onCreate( SurfaceHolder surfaceHolder ) {
			super.onCreate( surfaceHolder );
			setTouchEventsEnabled( true );
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks( mDrawFrame );
		}

		/**
		 * checkForCache runs before drawing so isCached selects the right read path; hiding the
		 * wallpaper cancels the pending draw and releases the cache file.
		 */
		@Override
		public void onVisibilityChanged( boolean visible ) {
			mVisible = visible;
			if ( visible ) {
				frames.checkForCache();
				drawFrame();
			} else {
				mHandler.removeCallbacks( mDrawFrame );
				frames.parkCache();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
		int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Zeroing the height makes drawImage read the canvas size again.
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
			mHandler.removeCallbacks( mDrawFrame );
		}

		@Override
		public void onOffsetsChanged( float xOffset, float yOffset, float xStep,
			float yStep, int xPixels, int yPixels )
		{
			canvasHeight = 0;
			drawFrame();
		}
	
		@Override
		public void onTouchEvent( MotionEvent event )
		{
			super.onTouchEvent( event );
		}
	
		private final Runnable mDrawFrame = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
	
		private long startTime = 0;
		private long endTime = 0;
		private long frameTime = 0;
		private long timeTaken = 0;
		/**
		 * Draws the current frame and cancels any queued draw so only one stays pending. While
		 * visible, it then picks the next frame and delay.
		 */
		void drawFrame() {
			startTime = System.currentTimeMillis();
			drawImage( holder, currentFrameNumber, mPaint, resources, !frames.isCached() );
			mHandler.removeCallbacks( mDrawFrame );
			if ( mVisible ) {
				endTime = System.currentTimeMillis();
				if ( frames.isCached() )
				{
					// Integer division: 15 fps gives 66 ms.
					frameTime = 1000 / frames.getFramesPerSecond();
					timeTaken = endTime - startTime;
					if ( frameTime > timeTaken )
					{
						advanceFrame();
						mHandler.postDelayed( mDrawFrame, frameTime );
					}
					else
					{
						// Drawing took longer than one frame: skip ahead to keep the pace
						advanceFrame( Math.round( timeTaken/frameTime ) );
						// At 66 ms per frame, a 150 ms draw skips 150/66 = 2 frames. The delay 66
						// × 2 − 150 = −18 is below 10, so one more frame is skipped and the wait
						// resets to 66 ms.
						long nextTime = ( frameTime * Math.round( timeTaken/frameTime ) ) - timeTaken; 
						if ( nextTime < 10 )
						{
							advanceFrame();
							nextTime = frameTime;
						}
						mHandler.postDelayed( mDrawFrame, nextTime );
					}
				}
				else
				{

					// While not cached, each call builds one more frame, so loading runs as fast
					// as building allows, with 10 ms between calls.
					advanceFrame();
					mHandler.postDelayed( mDrawFrame, 10 );
				}
			}
		}
	
		void drawTouchPoint(Canvas c) {
		}
	
		private void advanceFrame( int frameCount ) {
			currentFrameNumber += frameCount;
			// Wraps back to 1 once the number reaches frameCount - 1.
			if ( currentFrameNumber >= frames.getFrameCount() - 1 ) currentFrameNumber = 1;
		}
	
		private void advanceFrame() {
			currentFrameNumber++;
			// Frame numbers run 1..frameCount, wrapping to 1 after the last.
			if ( currentFrameNumber > frames.getFrameCount() ) currentFrameNumber = 1;
		}
	}
}
