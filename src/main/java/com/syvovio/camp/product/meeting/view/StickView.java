/*
 * Draws a six-column bar chart. It has a bottom axis with month labels, five dashed guide lines,
 * and bars whose heights are percentages of the drawable height. setProgress stores the target
 * percentages and starts HistogramAnimation. Over one second the animation fills aniProgress from
 * zero up to those targets and requests a redraw each step. onDraw then turns aniProgress into bar
 * rectangles and draws rank text above any bar with a nonzero rank. The last column is highlighted
 * with a red label and a different bar image.
 */
package com.syvovio.camp.product.meeting.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.syvovio.camp.R;

public class StickView extends View {
	private Paint paint, xLinePaint, hLinePaint, titlePaint;
	private final int TRUE = 1;

	/**
	 * One label per column. Its length sets the column count in onDraw, and onDraw expects rank
	 * and aniProgress to have at least as many entries.
	 */
	private String[] xMonths = { "", "", "", "", "", "" };
	private int[] rank = { 0, 0, 0, 0, 0, 0 };

	/**
	 * progress holds the caller's target percentages. aniProgress holds the animated values that
	 * onDraw reads, starting at all zeros. HistogramAnimation indexes progress for every
	 * aniProgress entry, so progress needs at least six values.
	 */
	private int[] progress, aniProgress = { 0, 0, 0, 0, 0, 0 };
	/**
	 * Evaluates to 6, so onDraw draws 5 dashed guide lines.
	 */
	private int yLineNum = TRUE + 5;
	private HistogramAnimation ani;

	public StickView(Context context) {
		super(context);
		init(context, null);
	}

	public StickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@SuppressWarnings("deprecation")
	private void init(Context context, AttributeSet attrs) {

		ani = new HistogramAnimation();
		ani.setDuration(1000);
		xLinePaint = new Paint();
		hLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		titlePaint = new Paint();
		paint = new Paint();

		xLinePaint.setStrokeWidth(3);
		xLinePaint.setColor(Color.DKGRAY);
		hLinePaint.setColor(Color.LTGRAY);

		titlePaint.setColor(Color.BLACK);

		hLinePaint.setStyle(Paint.Style.STROKE);
		hLinePaint.setStrokeWidth(2);
		PathEffect effects = new DashPathEffect(new float[] { 8, 4 }, 0);
		hLinePaint.setPathEffect(effects);

	}

	public void setText(int[] text) {

		// rank is indexed per column in onDraw, so the array passed here and to setRankNum needs
		// one entry per column.
		this.rank = text;
		postInvalidate();
	}

	public void setProgress(int[] progress) {
		this.progress = progress;
		startAnimation(ani);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// The bottom 50 dp is reserved for the axis labels; height is the y position of the x
		// axis.
		int height = getHeight() - getSpFromDp(50);

		// 底部横线
		canvas.drawLine(0, height, width, height, xLinePaint);

		int useHeight = height - getSpFromDp(30);
		// The top 30 dp is left for rank text. The remaining height is split into 5 equal bands
		// for the guide lines.
		int hPerHeight = useHeight / 5;

		hLinePaint.setTextAlign(Paint.Align.CENTER);
		Path path = new Path();
		// Draws lines at 30 dp + i * hPerHeight for i = 0..4, from the top of the drawable area
		// down to one band above the axis.
		for (int i = 0; i < yLineNum - 1; i++) {
			path = new Path();
			path.moveTo(0, getSpFromDp(30) + i * hPerHeight);
			path.lineTo(width, getSpFromDp(30) + i * hPerHeight);
			canvas.drawPath(path, hLinePaint);
		}

		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTextSize(getResources().getDimension(R.dimen.hy_detail_user_position_textsize));
		titlePaint.setAntiAlias(true);
		titlePaint.setStyle(Paint.Style.FILL);

		int xAxisLength = width;
		// Six labels give 7 slots, so columns sit at (i + 1) * width / 7 and leave a margin at
		// each edge.
		int columCount = xMonths.length + 1;
		int step = xAxisLength / columCount;
		for (int i = 0; i < columCount - 1; i++) {
			// Only the last column's label is painted red.
			if (i == columCount - 2) {
				Paint paint1 = new Paint();
				paint1.setTextAlign(Paint.Align.CENTER);
				paint1.setTextSize(getResources().getDimension(R.dimen.hy_detail_user_position_textsize));
				paint1.setAntiAlias(true);
				paint1.setStyle(Paint.Style.FILL);
				paint1.setColor(Color.RED);
				canvas.drawText(xMonths[i], (i + 1) * step, getSpFromDp(25) + height, paint1);
			} else {
				canvas.drawText(xMonths[i], (i + 1) * step, getSpFromDp(25) + height, titlePaint);
			}
		}
		if (aniProgress != null && aniProgress.length > 0) {

			for (int i = 0; i < aniProgress.length; i++) {
				int value = aniProgress[i];
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setTextSize(getResources().getDimension(R.dimen.hy_detail_user_position_textsize));
				paint.setColor(Color.BLACK);

				Rect rect = new Rect();
				rect.left = (int) ((i + 1) * step - getResources().getDimension(
						R.dimen.hy_detail_user_position_textsize));
				rect.right = (int) ((i + 1) * step + getResources().getDimension(
						R.dimen.hy_detail_user_position_textsize));
				// rh is the empty space above the bar. Example: value 50 puts the bar top halfway
				// down useHeight, and value 100 reaches the 30 dp top margin.
				int rh = (int) (useHeight - (useHeight * (value / 100.0)));
				rect.top = getSpFromDp(30) + rh;
				rect.bottom = height;

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hy_stick_stoken);
				
				// The last bar is drawn with its own image, matching its red label.
				if (i == aniProgress.length - 1) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hy_stick_full);
				}

				canvas.drawBitmap(bitmap, null, rect, paint);

				// A rank of 0 means no label. Otherwise the text is shifted left by 5 px per extra
				// character and 10 dp, and placed 15 dp below the bar top.
				if (rank[i] != 0) {
					String rankText = rank[i] + "名";
					canvas.drawText(rankText, (i + 1) * step - (rankText.length() - 1) * 5-getSpFromDp(10), getSpFromDp(15)
							+ rh, paint);
				}

			}
		}
	}

	private int getSpFromDp(int i) {
		return dip2px(getContext(), i);
	}

	/** * 根据手机的分辨率从 dip 的单位 转成为 px(像素) */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. Example: density 1.5 and 25
		// dp gives 37.5 + 0.5 = 38.
		return (int) (dipValue * scale + 0.5f);
	}

	// **********Animation

	private class HistogramAnimation extends Animation {

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Intermediate frames scale each target by the elapsed fraction; for example, 80 at
			// 0.5 shows 40. The final frame copies the targets exactly, so truncation cannot leave
			// a bar short.
			if (interpolatedTime < 1.0f) {
				for (int i = 0; i < aniProgress.length; i++) {
					aniProgress[i] = (int) (progress[i] * interpolatedTime);
				}
			} else {
				for (int i = 0; i < aniProgress.length; i++) {
					aniProgress[i] = progress[i];
				}
			}
			postInvalidate();
		}
	}

	public void setRankNum(int[] data) {

		this.rank = data;

		postInvalidate();
	}

	public void setXLineText(String[] months) {

		this.xMonths = months;
		postInvalidate();
	}

}
