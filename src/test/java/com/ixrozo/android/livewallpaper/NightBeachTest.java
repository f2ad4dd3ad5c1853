/*
 * Robolectric tests of the NightBeach wallpaper, a VideoWallpaperBase engine that plays a Frames2
 * pack. On the first showing, each frame is written as a screen-sized JPEG under cacheDir/livefire
 * while a please-wait overlay shows progress. The frames are then packed into nightbeach.cache and
 * nightbeach.index, and the folder is emptied. The later tests run on a built pack: play at 25
 * frames a second, the wrap from 359 to 1, skipping frames when drawing is slow, a turned frame on
 * a landscape screen, stopping when hidden or when the surface is destroyed, and removal of an old
 * frame folder under filesDir.
 */
package com.ixrozo.android.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ixrozo.android.livewallpaper.nightbeach.NightBeach;
import com.ixrozo.android.livewallpaper.stubs.ScreenSurface;
import com.ixrozo.android.livewallpaper.stubs.WallpaperStart;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class NightBeachTest extends WallpaperTestBase
{
	@Test
	public void firstShowBuildsThePackedCacheUnderThePleaseWaitOverlay() throws Exception
	{
		NightBeach service = nightBeach();
		VideoWallpaperBase.LiveWallpaperEngine engine =
				(VideoWallpaperBase.LiveWallpaperEngine) service.onCreateEngine();
		WallpaperStart.attach( engine, 240, 400 );
		WallpaperStart.run( 1790 );

		// Frame 180 of 359: the 200x100 overlay sits at (20, 150), its 160 px bar at (40, 218)
		// is half yellow, in a grey outline.
		assertEquals( 180, frameAt( 5, 5 ) );
		assertTrue( near( ScreenSurface.screen.getPixel( 120, 180 ), Color.BLACK ) );
		assertTrue( near( ScreenSurface.screen.getPixel( 100, 220 ), Color.YELLOW ) );
		assertTrue( near( ScreenSurface.screen.getPixel( 140, 220 ), Color.BLACK ) );
		assertTrue( near( ScreenSurface.screen.getPixel( 100, 214 ), Color.GRAY ) );
		File frameFile = new File( service.getCacheDir(), "livefire/nightbeach180.jpg" );
		// The frame file takes the screen's 400 px height.
		assertEquals( 400, BitmapFactory.decodeFile( frameFile.getPath() ).getHeight() );

		WallpaperStart.run( BUILD_MILLIS - 1790 );
		File pack = new File( service.getCacheDir(), "nightbeach.cache" );
		File index = new File( service.getCacheDir(), "nightbeach.index" );
		assertEquals( 359 * 8, index.length() );
		DataInputStream in = new DataInputStream( new FileInputStream( index ) );
		long total = 0;
		for ( int frame = 0; frame < 359; frame++ ) total += in.readLong();
		in.close();
		// The 359 longs add up to the pack's length, so each index entry is one frame's byte
		// count.
		assertEquals( pack.length(), total );
		// Packing deletes every per-frame JPEG from livefire.
		assertEquals( 0, new File( service.getCacheDir(), "livefire" ).list().length );
		assertTrue( engine.frames.isCached() );

		WallpaperStart.run( 40 );
		// The overlay is gone: its centre now shows the same frame as the corner.
		assertEquals( frameAt( 5, 5 ), frameAt( 120, 180 ) );
	}

	@Test
	public void playsThePackAt25FramesASecondAndANewEngineFindsIt()
	{
		NightBeach service = nightBeach();
		VideoWallpaperBase.LiveWallpaperEngine engine = built( service, 48, 80 );
		// 25 steps of 40 ms, which is one frame per step at 25 frames a second.
		assertPlaysInTurn( 25, 40, 24, 40 );

		engine.onVisibilityChanged( false );
		VideoWallpaperBase.LiveWallpaperEngine next =
				(VideoWallpaperBase.LiveWallpaperEngine) nightBeach().onCreateEngine();
		// A new service's engine finds the pack left by the first and plays from it without
		// rebuilding, as the frame file that is never written shows.
		assertTrue( next.frames.isCached() );
		WallpaperStart.attach( next, 48, 80 );
		assertEquals( 1, frameAt( 24, 40 ) );
		assertFalse( new File( service.getCacheDir(), "livefire/nightbeach1.jpg" ).exists() );
	}

	@Test
	public void playbackWrapsFromTheLastFrameToTheFirst()
	{
		built( nightBeach(), 48, 80 );
		int last = frameAt( 24, 40 );
		// Steps for at most 400 frames' time, more than one lap of 359, until frame 359 is on
		// screen.
		for ( int step = 0; step < 400 && last != 359; step++ )
		{
			WallpaperStart.run( 40 );
			last = frameAt( 24, 40 );
		}
		assertEquals( 359, last );
		WallpaperStart.run( 40 );
		assertEquals( 1, frameAt( 24, 40 ) );
	}

	@Test
	public void aLateDrawSkipsFramesToKeepThePace()
	{
		built( nightBeach(), 48, 80 );
		// Each lock now takes 50 ms, longer than a 40 ms frame, so staying on time means passing
		// over frames.
		ScreenSurface.lockDelay = 50;
		WallpaperStart.run( 40 );
		int before = frameAt( 24, 40 );
		WallpaperStart.run( 40 );
		// One step under the slow lock must move at least two frames, not one.
		assertTrue( frameAt( 24, 40 ) >= before + 2 );
	}

	@Test
	public void aLandscapeScreenShowsTheFrameTurned()
	{
		VideoWallpaperBase.LiveWallpaperEngine engine = built( nightBeach(), 48, 80 );
		// The 48x80 screen is turned to 80x48.
		WallpaperStart.resize( engine, 80, 48 );
		int frame = frameAt( 2, 2 );
		assertTrue( frame > 0 );
		// The turned frame covers the wide screen from one corner to the other.
		assertEquals( frame, frameAt( 78, 46 ) );
	}

	@Test
	public void hiddenItParksAndStopsShownItGoesOnResizedItDrawsAtOnce()
	{
		VideoWallpaperBase.LiveWallpaperEngine engine = built( nightBeach(), 48, 80 );
		WallpaperStart.run( 400 );
		int reached = frameAt( 24, 40 );
		engine.onVisibilityChanged( false );
		// Hiding the engine closes the pack, and no frame is posted while it stays hidden.
		assertFalse( engine.frames.isCached() );
		ScreenSurface.posts = 0;
		WallpaperStart.run( 1000 );
		assertEquals( 0, ScreenSurface.posts );

		engine.onVisibilityChanged( true );
		assertTrue( engine.frames.isCached() );
		// Showing it again reopens the pack and draws exactly one frame at once, a later one than
		// before hiding.
		assertEquals( 1, ScreenSurface.posts );
		assertTrue( frameAt( 24, 40 ) > reached );

		// The surface turns without a surface change: an offset change reads its size again.
		ScreenSurface.setSize( 80, 48 );
		// The size changes with no surface change. The offset change reads the new 80x48 size and
		// draws once, out to the far corner.
		engine.onOffsetsChanged( 0.5f, 0, 0.25f, 0, -24, 0 );
		assertEquals( 1, ScreenSurface.posts );
		assertTrue( frameAt( 78, 46 ) > 0 );

		// Once the surface is destroyed, the looper posts nothing more.
		engine.onSurfaceDestroyed( engine.getSurfaceHolder() );
		ScreenSurface.posts = 0;
		WallpaperStart.run( 1000 );
		assertEquals( 0, ScreenSurface.posts );
	}

	@Test
	public void leftoversOfTheFirstVersionAreDeleted() throws Exception
	{
		NightBeach service = nightBeach();
		File old = new File( service.getFilesDir(), "livefire" );
		old.mkdirs();
		for ( int frame = 1; frame <= 3; frame++ )
		{
			// Three empty JPEG-named files go in filesDir/livefire. Creating an engine must delete
			// them.
			new FileOutputStream( new File( old, "nightbeach" + frame + ".jpg" ) ).close();
		}
		service.onCreateEngine();
		assertEquals( 0, old.list().length );
	}
}
