/*
 * Creates a new wallpaper engine and gives it a frame sequence set up from this app's resources
 * with a fixed name, frame count and playback rate.
 */
package com.ixrozo.android.livewallpaper.nightbeach;

import android.service.wallpaper.WallpaperService;

import com.ixrozo.android.livewallpaper.Frames2;
import com.ixrozo.android.livewallpaper.VideoWallpaperBase;

public class NightBeach extends VideoWallpaperBase {
	@Override
	public WallpaperService.Engine onCreateEngine() {
		LiveWallpaperEngine engine=new LiveWallpaperEngine();
		Frames2 frames=new Frames2(this.getApplicationContext(),getResources());
		frames.setBaseFileName("nightbeach");
		// At 25 frames per second, 359 frames span about 14.4 seconds of playback.
		frames.setFrameCount(359);
		frames.setExternalStorage(false);
		frames.setFramesPerSecond(25);
		// Called only after every setting above is in place.
		frames.checkForCache();
		engine.setFrames(frames);
		return engine;
	}
}
