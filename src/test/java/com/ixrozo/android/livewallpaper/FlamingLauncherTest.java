/*
 * Robolectric tests of FlamingLauncher's engine playing a Frames sequence. On its first pass the
 * engine writes each raw frame, at the screen's size, into a livefire folder under the files
 * directory while a progress bar is drawn. It then plays the stored frames at 15 frames a second.
 * The second test sets a frame count one past the last resource and blocks drawing once, and
 * checks that play still goes on.
 */
package com.ixrozo.android.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ixrozo.android.livewallpaper.stubs.ScreenSurface;
import com.ixrozo.android.livewallpaper.stubs.WallpaperStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith( RobolectricTestRunner.class )
public class FlamingLauncherTest extends WallpaperTestBase
{
	@Test
	public void firstPassStoresTheFramesThenPlaysThemAt15FramesASecond()
	{
		FlamingLauncher service = Robolectric.buildService( FlamingLauncher.class ).create().get();
		FlamingLauncher.LiveWallpaperEngine engine = (FlamingLauncher.LiveWallpaperEngine) service.onCreateEngine();
		Frames frames = new Frames( service.getApplicationContext(), service.getResources() );
		frames.setBaseFileName( "nightbeach" );
		frames.setFrameCount( 359 );
		engine.setFrames( frames );
		WallpaperStart.attach( engine, 240, 400 );
		WallpaperStart.run( 1790 );
		// After 1790 ms of looper time the build has reached frame 180 of 359, so the bar drawn at
		// height 220 is yellow at x 100 and still black at x 140.
		assertEquals( 180, frameAt( 5, 5 ) );
		assertTrue( near( ScreenSurface.screen.getPixel( 100, 220 ), Color.YELLOW ) );
		assertTrue( near( ScreenSurface.screen.getPixel( 140, 220 ), Color.BLACK ) );

		WallpaperStart.run( BUILD_MILLIS - 1790 );
		File folder = new File( service.getFilesDir(), "livefire" );
		assertEquals( 359, folder.list().length );
		// The stored frame is as wide as the 240 px screen, not the raw resource's width.
		assertEquals( 240, BitmapFactory.decodeFile( new File( folder, "nightbeach359.jpg" ).getPath() ).getWidth() );

		// A 66 ms step is one frame's time at 15 frames a second, so each step must show a later
		// frame and post once.
		assertPlaysInTurn( 15, 66, 120, 180 );
	}

	@Test
	public void aMissingFrameOrCanvasIsLeftUndrawnAndPlayGoesOn()
	{
		FlamingLauncher service = Robolectric.buildService( FlamingLauncher.class ).create().get();
		FlamingLauncher.LiveWallpaperEngine engine = (FlamingLauncher.LiveWallpaperEngine) service.onCreateEngine();
		Frames frames = new Frames( service.getApplicationContext(), service.getResources() );
		frames.setBaseFileName( "nightbeach" );
		// There is no raw nightbeach360.
		frames.setFrameCount( 360 );
		engine.setFrames( frames );
		WallpaperStart.attach( engine, 48, 80 );
		WallpaperStart.run( BUILD_MILLIS + 10 );

		// A surface that is not ready to be drawn gives no canvas.
		ReflectionHelpers.setField( engine, "mDrawingAllowed", false );
		// With drawing blocked, this offset change gets no canvas and draws nothing. The play
		// steps after it must still each post once.
		engine.onOffsetsChanged( 0, 0, 0, 0, 0, 0 );
		ReflectionHelpers.setField( engine, "mDrawingAllowed", true );
		assertPlaysInTurn( 15, 66, 24, 40 );
	}
}
