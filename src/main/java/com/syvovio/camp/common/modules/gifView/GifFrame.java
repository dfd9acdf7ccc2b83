/*
 * Holds one decoded GIF bitmap with its delay, linked to the following frame through nextFrame.
 */
package com.syvovio.camp.common.modules.gifView;

import android.graphics.Bitmap;

public class GifFrame {

	public GifFrame(Bitmap im, int del) {
		image = im;
		delay = del;
	}
	
	public Bitmap image;
	public int delay;
	public GifFrame nextFrame = null;
}
