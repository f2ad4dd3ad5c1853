package com.ixrozo.android.livewallpaper.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.ixrozo.android.livewallpaper.nightbeach.NightBeach;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the system's wallpaper host, which Robolectric does not play: it gives an engine
 * its surface and shows it, then runs the main looper. Run on its own, it is the start:
 * mvn test -Dtest=WallpaperStart -Dscreen=480x800 -Dseconds=20
 * starts NightBeach on a screen of that size and saves what the screen shows at the end.
 */
@RunWith( RobolectricTestRunner.class )
public class WallpaperStart
{
	/**
	 * Attaches the engine as the system does: drawing allowed, onCreate, onSurfaceCreated,
	 * onSurfaceChanged with the screen's size, then onVisibilityChanged(true).
	 */
	public static WallpaperService.Engine attach( WallpaperService.Engine engine, int width, int height )
	{
		SurfaceHolder holder = engine.getSurfaceHolder();
		ReflectionHelpers.setField( engine, "mDrawingAllowed", true );
		ScreenSurface.setSize( width, height );
		engine.onCreate( holder );
		engine.onSurfaceCreated( holder );
		// The format here is always RGBX_8888, where the system passes the surface's own format.
		engine.onSurfaceChanged( holder, PixelFormat.RGBX_8888, width, height );
		engine.onVisibilityChanged( true );
		return engine;
	}

	/** The screen turns or is resized: a new surface of this size. */
	public static void resize( WallpaperService.Engine engine, int width, int height )
	{
		ScreenSurface.setSize( width, height );
		engine.onSurfaceChanged( engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height );
	}

	/** Runs the main looper for this much of its time. */
	public static void run( long millis )
	{
		// idleFor runs queued looper messages by moving Robolectric's clock forward rather than
		// waiting in wall time.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
	}

	@Test
	public void start() throws Exception
	{
		String[] size = System.getProperty( "screen", "480x800" ).split( "x" );
		long seconds = Long.parseLong( System.getProperty( "seconds", "20" ) );
		NightBeach service = Robolectric.buildService( NightBeach.class ).create().get();
		attach( service.onCreateEngine(), Integer.parseInt( size[ 0 ] ), Integer.parseInt( size[ 1 ] ) );
		for ( long second = 0; second < seconds; second++ )
		{
			run( 1000 );
		}
		File png = new File( "target/screen.png" ).getAbsoluteFile();
		FileOutputStream out = new FileOutputStream( png );
		ScreenSurface.screen.compress( Bitmap.CompressFormat.PNG, 100, out );
		out.close();
		System.out.println( "NightBeach screen saved to " + png );
	}
}
