package com.ixrozo.android.livewallpaper.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's screen: a Robolectric shadow of android.view.Surface whose canvas
 * draws into a bitmap of the screen's size (Robolectric's own Surface hands out a 0x0 canvas).
 */
@Implements( Surface.class )
public class ScreenSurface
{
	/** What the screen shows. */
	public static Bitmap screen;

	/** Canvases posted to the screen since the last setSize. */
	public static int posts;

	/** Milliseconds that each lock takes, for a screen that is slow to draw. */
	public static long lockDelay;

	/** A new, empty screen of this size, as the system gives on a surface change. */
	public static void setSize( int width, int height )
	{
		screen = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		posts = 0;
		lockDelay = 0;
	}

	@Implementation
	protected Canvas lockCanvas( Rect dirty ) throws InterruptedException
	{
		Thread.sleep( lockDelay );
		// A fresh canvas each time, as a real surface gives: no rotation is carried over.
		return new Canvas( screen );
	}

	@Implementation
	protected void unlockCanvasAndPost( Canvas canvas )
	{
		// Only counts the post. Unlike Surface, nothing is queued for display, because the canvas
		// from lockCanvas already drew straight into screen.
		posts++;
	}
}
