package com.syvovio.camp.common.modules.gifView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * <p>
 * Description:gif图片显示控件. Shows the image resource as a still picture (the first frame of a
 * GIF); there is no frame decoding, so the image type is only kept.
 * </p>
 */
public class GifView extends ImageView {

	/** How frames would be shown while a GIF is decoded. */
	public enum GifImageType {
		/** Wait until decoding has finished. */
		WAIT_FINISH,
		/** Show frames as they are decoded. */
		SYNC_DECODER,
		/** Show the first frame until decoding has finished. */
		COVER
	}

	private GifImageType imageType = GifImageType.SYNC_DECODER;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGifImageType(GifImageType type) {
		imageType = type;
	}

	/** Shows the drawable resource resId. */
	public void setGifImage(int resId) {
		setImageResource(resId);
	}
}
