/*
 * Draws a grey horizontal divider at y = 12 px with a gap where an arrow bitmap sits under one of
 * four equal tabs spanning the screen width. The arrow is shifted sideways by a pixel amount.
 * moveTO stores the tab index and that shift, then invalidates. Every onDraw first re-runs init,
 * which rebuilds the paints, re-reads the screen width and decodes the arrow again into a static
 * bitmap shared by all instances.
 */
package com.syvovio.camp.product.task.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syvovio.camp.R;

/**
 * override Class SliderImageView on the base of ImageView
 *
 *         <item>basic layout extends ImageView</item>
 *         <item>draws a line with an arrow under the current tab, shifted by speed</item>
 */
public class SliderImageView extends ImageView {

	private Paint mPaint,lPaint;
	private int tab_width = 0 ;
	private int current_tab = 0;
	private int width = 0;
	/**
	 * Y coordinate of both line segments, in pixels.
	 */
	private int height = 12;
	/**
	 * Widens the gap around the arrow: the left segment ends 2*offset before it and the right one
	 * starts offset after.
	 */
	private int offset = 6;
	private float speed;
	private static Bitmap bmp = null;
	
	public SliderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SliderImageView(Context context) {
		this(context, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lPaint = new Paint();
		lPaint.setColor(0xffd9d9d9);
		lPaint.setStyle(Paint.Style.FILL);
		lPaint.setStrokeWidth(2);
		width = getScreenWidth();
		// Four tabs share the full screen width, e.g. 1080 px gives 270 px per tab.
		tab_width = width/4;
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.up_arrow);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Runs before drawing because bmp, the paints and tab_width are only set here.
		init();
		try{
			canvas.save();
			float lineY = height;
			// Left segment end: tab centre minus half the arrow minus 2*offset, e.g. tab 1,
			// tab_width 270, arrow 40 px gives 270+135-20-12 = 373.
			float leftX = current_tab*tab_width + tab_width/2 - bmp.getWidth()/2-offset*2;
			canvas.drawLine(0, lineY, leftX+speed, height,lPaint );
			// Raises the arrow by a fifth of its height so it overlaps the line; restore() below
			// undoes this for the right segment.
			canvas.translate(0, -bmp.getHeight()/5);
			canvas.drawBitmap(bmp, current_tab*tab_width + tab_width/2 - bmp.getWidth()+speed, 0, mPaint);
			canvas.restore();
			
			mPaint.setColor(0xff959595);
			// Right segment start, same example: 270+135-10+6 = 401, then shifted by speed like
			// the left end.
			float rightX = current_tab*tab_width + tab_width/2-bmp.getWidth()/4+offset;
			canvas.drawLine(rightX+speed, height, getWidth(),height, lPaint);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 10 dp
        // at density 2.75 is 27.5 and becomes 28.
        return (int) (dpValue * scale + 0.5f);
    }
    
    public int Px2Dp(Context context, float px) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (px / scale + 0.5f);  
    }  
    
	/**
	 * position is the tab index (0–3 for the four tabs); speed is a pixel shift added to all arrow
	 * and gap coordinates.
	 */
	public void moveTO(int position, float speed){
		current_tab = position;
		this.speed = speed;
		invalidate();
	}
	
	public int getScreenWidth(){
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(outMetrics);
	    return outMetrics.widthPixels;
	}
}
