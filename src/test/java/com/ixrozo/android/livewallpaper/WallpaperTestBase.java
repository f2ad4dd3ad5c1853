/*
 * Shared helpers for the wallpaper tests. They build a NightBeach service, run an engine through
 * its first pass, step the looper while checking that frames move on and post once per step, and
 * tell which frame the screen shows. Each raw frame is known by the colour of its top-left pixel,
 * so a screen pixel near that colour names the frame.
 */
package com.ixrozo.android.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ixrozo.android.livewallpaper.nightbeach.NightBeach;
import com.ixrozo.android.livewallpaper.stubs.ScreenSurface;
import com.ixrozo.android.livewallpaper.stubs.WallpaperStart;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: NightBeach as the system starts it, and which frame the screen shows.
 */
public abstract class WallpaperTestBase
{
	/** Looper time from the first draw until frame 359 is drawn and packed: 358 steps of 10 ms. */
	static final long BUILD_MILLIS = 3600;

	/**
	 * Pixel (0, 0) of each raw nightbeach frame, indexed by frame number from 1 to 359, with slot
	 * 0 unused. It is filled on first use and kept for the rest of the run.
	 */
	private static int[] frameColours;

	static NightBeach nightBeach()
	{
		return Robolectric.buildService( NightBeach.class ).create().get();
	}

	/** A NightBeach engine shown on a screen of this size and run until its frames are packed. */
	static VideoWallpaperBase.LiveWallpaperEngine built( NightBeach service, int width, int height )
	{
		VideoWallpaperBase.LiveWallpaperEngine engine =
				(VideoWallpaperBase.LiveWallpaperEngine) service.onCreateEngine();
		WallpaperStart.attach( engine, width, height );
		WallpaperStart.run( BUILD_MILLIS );
		return engine;
	}

	/** Runs the looper a frame's time at a time: each step draws once, a later frame than before. */
	static void assertPlaysInTurn( int steps, long frameMillis, int x, int y )
	{
		ScreenSurface.posts = 0;
		int last = 0;
		for ( int step = 0; step < steps; step++ )
		{
			WallpaperStart.run( frameMillis );
			int shown = frameAt( x, y );
			// The frame must be strictly later: a repeat, or a wrap back to frame 1, fails within
			// the steps.
			assertTrue( "frame " + shown + " after " + last, shown > last );
			last = shown;
		}
		// Exactly one post per step, with no extra or missing draws.
		assertEquals( steps, ScreenSurface.posts );
	}

	/** The frame whose own colour the screen shows at this point, or 0 if it shows none. */
	static int frameAt( int x, int y )
	{
		// Decoding all 359 resources is done only once, on the first call.
		if ( frameColours == null )
		{
			Resources res = RuntimeEnvironment.getApplication().getResources();
			frameColours = new int[ 360 ];
			for ( int frame = 1; frame <= 359; frame++ )
			{
				int id = res.getIdentifier( "nightbeach" + frame, "raw", RuntimeEnvironment.getApplication().getPackageName() );
				frameColours[ frame ] = BitmapFactory.decodeResource( res, id ).getPixel( 0, 0 );
			}
		}
		int pixel = ScreenSurface.screen.getPixel( x, y );
		// The first frame whose colour is close enough wins, so two frames with near colours read
		// as the lower number.
		for ( int frame = 1; frame <= 359; frame++ )
		{
			if ( near( pixel, frameColours[ frame ] ) ) return frame;
		}
		// A pixel matching no frame, such as the overlay's black or grey, gives 0.
		return 0;
	}

	/** Equal colours, give or take what JPEG and scaling change. */
	static boolean near( int pixel, int colour )
	{
		// Each of red, green and blue must differ by less than 12 (of 255); alpha is not compared.
		// For example, red 200 against 190 differs by 10, which counts as near.
		return Math.abs( Color.red( pixel ) - Color.red( colour ) ) < 12
				&& Math.abs( Color.green( pixel ) - Color.green( colour ) ) < 12
				&& Math.abs( Color.blue( pixel ) - Color.blue( colour ) ) < 12;
	}
}
