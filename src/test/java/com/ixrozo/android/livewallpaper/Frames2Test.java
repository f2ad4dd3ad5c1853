/*
 * Robolectric tests of Frames2, which packs all frames into one .cache file with a .index file
 * that holds one 8-byte long per frame. They check three cases. A pack kept on external storage
 * plays from there. An index too short for the frame count keeps the pack closed, so the engine
 * rebuilds the frames. A pack cut short still serves the frames it holds, while a frame past its
 * end is read from its own JPEG file.
 */
package com.ixrozo.android.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.ixrozo.android.livewallpaper.nightbeach.NightBeach;
import com.ixrozo.android.livewallpaper.stubs.WallpaperStart;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class Frames2Test extends WallpaperTestBase
{
	@Test
	public void externalStorageHoldsThePackAndPlaysFromThere()
	{
		NightBeach service = nightBeach();
		VideoWallpaperBase.LiveWallpaperEngine engine =
				(VideoWallpaperBase.LiveWallpaperEngine) service.onCreateEngine();
		Frames2 frames = new Frames2( service.getApplicationContext(), service.getResources() );
		frames.setBaseFileName( "nightbeach" );
		frames.setFrameCount( 359 );
		frames.setExternalStorage( true );
		frames.setFramesPerSecond( 25 );
		frames.checkForCache();
		engine.setFrames( frames );
		WallpaperStart.attach( engine, 48, 80 );
		WallpaperStart.run( BUILD_MILLIS );

		File external = Environment.getExternalStorageDirectory();
		assertTrue( new File( external, "nightbeach.cache" ).length() > 0 );
		// That is 359 × 8 = 2872 bytes: one long for each frame.
		assertEquals( 359 * 8, new File( external, "nightbeach.index" ).length() );
		// With external storage chosen, nothing is packed into the cache directory.
		assertFalse( new File( service.getCacheDir(), "nightbeach.cache" ).exists() );
		assertTrue( frames.isCached() );
		WallpaperStart.run( 40 );
		// One 40 ms step is one frame at 25 frames a second, and play goes from the last packed
		// frame, 359, to frame 1.
		assertEquals( 1, frameAt( 24, 40 ) );
	}

	@Test
	public void anIndexShortOfFramesLeavesThePackUnopenedAndTheFramesAreBuiltAgain() throws Exception
	{
		NightBeach service = nightBeach();
		// The engine is built and then hidden, which closes its pack, so the index can be
		// overwritten below.
		built( service, 48, 80 ).onVisibilityChanged( false );
		DataOutputStream index = new DataOutputStream(
				new FileOutputStream( new File( service.getCacheDir(), "nightbeach.index" ) ) );
		// The index now holds one long, 8 bytes, where 359 longs are needed.
		index.writeLong( 100 );
		index.close();

		VideoWallpaperBase.LiveWallpaperEngine engine =
				(VideoWallpaperBase.LiveWallpaperEngine) service.onCreateEngine();
		// A new engine reads the short index and does not open the pack.
		assertFalse( engine.frames.isCached() );
		WallpaperStart.attach( engine, 48, 80 );
		// Attaching starts the rebuild at once: frame 1 is written to livefire before the looper
		// runs.
		assertTrue( new File( service.getCacheDir(), "livefire/nightbeach1.jpg" ).exists() );
		WallpaperStart.run( BUILD_MILLIS );
		assertTrue( engine.frames.isCached() );
	}

	@Test
	public void aPackShorterThanItsIndexFallsBackToTheFrameFile() throws Exception
	{
		NightBeach service = nightBeach();
		built( service, 48, 80 ).onVisibilityChanged( false );
		RandomAccessFile pack = new RandomAccessFile( new File( service.getCacheDir(), "nightbeach.cache" ), "rw" );
		// After halving, the index points past the end of the pack for the later frames.
		pack.setLength( pack.length() / 2 );
		pack.close();

		Frames2 frames = ( (VideoWallpaperBase.LiveWallpaperEngine) service.onCreateEngine() ).frames;
		assertTrue( frames.isCached() );
		// The pack is open, yet frame 359's bytes lie past its new end.
		assertFalse( frames.inCache( 359 ) );
		// Frame 7 is still whole in the pack. It is saved as frame 359's JPEG so the fallback read
		// can be told apart by colour.
		Bitmap frame7 = frames.getFromOptimizedCache( 7, false );
		FileOutputStream out = new FileOutputStream( new File( service.getCacheDir(), "livefire/nightbeach359.jpg" ) );
		frame7.compress( Bitmap.CompressFormat.JPEG, 80, out );
		out.close();
		Bitmap shown = frames.getFromOptimizedCache( 359, false );
		// Frame 359 shows frame 7's colour, so it came from the JPEG file and not the pack.
		assertTrue( near( shown.getPixel( 0, 0 ), frame7.getPixel( 0, 0 ) ) );
	}
}
