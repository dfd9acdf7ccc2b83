/*
 * Draws a six-point line chart: dashed grid lines, Y labels from ySteps, X labels from xMonths, a
 * gradient-filled area under the curve, a red polyline with ring markers and, for one chosen
 * point, a two-line text of task count and rank. Point heights come from progress (0–100) but are
 * drawn from aniProgress, which HistogramAnimation ramps from 0 up to progress over one second
 * after setProgress starts it. setVisbleTag compares a tapped y with a point's final height to
 * choose which point shows the text. The other setters replace an array and request a redraw;
 * drawing indexes six entries, so passed arrays need at least that many.
 */
package com.syvovio.camp.product.task.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.syvovio.camp.R;

/**
 * 排名曲线视图
 * 
 */
public class TaskRankView extends View {
	private Paint xLinePaint;// X轴画笔
	private Paint hLinePaint;// 坐标虚线画笔
	private Paint titlePaint;//标记画笔
	private Paint linePaint;// 线条画笔
	private Paint circlePaint;// 圆画笔
	private Paint paint;// 标记内容文本画笔
	private int[] ySteps;// Y轴坐标
	private int[] num;// 任务数
	private int[] rank;// 排名
	private int defalutSpace;// 底部X轴到View底部的距离
	private String[] xMonths;// X轴时间备注
	/**
	 * Only yLineNum - 1 = 5 dashed lines are drawn, while ySteps supplies six labels.
	 */
	private int yLineNum = 6;// Y轴分层线数目
	private int[] progress;// 各月进度，取值为0-100
	private int[] aniProgress;//渐现画图数据
	private HistogramAnimation ani;// 动画类
	private int visibleTag = -1;// 显示标记内容的下标，-1为不显示

	public TaskRankView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TaskRankView(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		ySteps = new int[] { 10, 8, 6, 4, 8, 0 };
		xMonths = new String[] { "", "", "", "", "", "" };
		rank = new int[] { 0, 0, 0, 0, 0, 0 };
	    num = new int[] { 0, 0, 0, 0, 0, 0 };
		aniProgress = new int[] { 0, 0, 0, 0, 0, 0 };
		ani = new HistogramAnimation();
		ani.setDuration(1000);
		defalutSpace = getSpFromDp(25);
		xLinePaint = new Paint();
		hLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint = new Paint();
        linePaint = new Paint();
        circlePaint = new Paint();
		paint = new Paint();
		xLinePaint.setStrokeWidth(3);
		xLinePaint.setColor(Color.DKGRAY);
        titlePaint.setColor(Color.BLACK);
		hLinePaint.setColor(Color.LTGRAY);
		hLinePaint.setStyle(Paint.Style.STROKE);
		hLinePaint.setStrokeWidth(2);
		PathEffect effects = new DashPathEffect(new float[] { 8, 4 }, 0);
		hLinePaint.setPathEffect(effects);
		circlePaint.setColor(Color.WHITE);
	}

	/**
	 * 设置各月进度 ，取值为0-100
	 * 
	 * @param array
	 *            进度数组
	 */
	public void setProgress(int[] array) {
		this.progress = array;
		this.startAnimation(ani);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Right and bottom chart edges, leaving a defalutSpace margin on those sides.
		int width = getWidth() - defalutSpace;
		int height = getHeight() - defalutSpace;
		canvas.drawLine(defalutSpace, height, width, height, xLinePaint);
		// Example: 400 px view, density 2: defalutSpace 50, height 350, leftHeight 350-20-50 =
		// 280, hPerHeight 56.
		int leftHeight = height - getSpFromDp(10) - defalutSpace;// Y轴总长度
		int hPerHeight = leftHeight / 5;// Y轴分层线间距
		hLinePaint.setTextAlign(Paint.Align.CENTER);
		Path path = new Path();
		// The path keeps its earlier segments, so each drawPath call also redraws the lines added
		// before it.
		for (int i = 0; i < yLineNum - 1; i++) {// 画Y轴分层线
			path.moveTo(defalutSpace, getSpFromDp(10) + i * hPerHeight
					+ defalutSpace);
			path.lineTo(width, getSpFromDp(10) + i * hPerHeight + defalutSpace);
			canvas.drawPath(path, hLinePaint);
		}
		titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(getResources().getDimension(R.dimen.hy_detail_user_position_textsize));
		titlePaint.setAntiAlias(true);
		titlePaint.setStyle(Paint.Style.FILL);
		int[] yData = new int[] { 0, 0, 0, 0, 0, 0 };
		// Labels share the grid spacing; with the numbers above the sixth label (i = 5) lands at
		// 5*56+20+50 = 350, on the X axis.
		for (int i = 0; i < ySteps.length; i++) {// 画Y轴标记
			canvas.drawText("" + ySteps[i],
					getSpFromDp(10),
					i * hPerHeight + getSpFromDp(10) + defalutSpace,
					titlePaint);
		}
		int xAxisLength = width;// X轴总长度
		// One extra column leaves a step of margin: points sit at step*(i+1) for i = 0..5, e.g.
		// width 650 gives step 92 and x from 92 to 552.
		int columCount = xMonths.length + 1;
		int step = xAxisLength / columCount;
		for (int i = 0; i < columCount - 1; i++) {// 画时间备注
			// The last label (i = 5 with six months) is drawn in red.
			if (i == columCount - 2) {
				Paint xtitlePaint = new Paint();
				xtitlePaint.setTextAlign(Paint.Align.CENTER);
				xtitlePaint.setTextSize(getResources().getDimension(R.dimen.hy_detail_user_position_textsize));
				xtitlePaint.setAntiAlias(true);
				xtitlePaint.setStyle(Paint.Style.FILL);
				xtitlePaint.setColor(Color.RED);
				canvas.drawText(xMonths[i],
						(i + 1) * step, height
								- getSpFromDp(5) + defalutSpace, xtitlePaint);
			} else {
				canvas.drawText(xMonths[i],
						(i + 1) * step, height
								- getSpFromDp(5) + defalutSpace, titlePaint);
			}

		}
		linePaint.setColor(Color.RED);
		linePaint.setStrokeWidth(5);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(getResources().getDimension(R.dimen.hy_detail_user_position_textsize));
		paint.setColor(Color.BLACK);
		for (int i = 0; i < aniProgress.length; i++) {
			// Maps 0–100 to screen y: progress 50 with leftHeight 280 gives 280-140+20 = 160, then
			// defalutSpace is added when drawing, giving 210.
			yData[i] = (int) (leftHeight - leftHeight * (aniProgress[i] / 100.0))
					+ getSpFromDp(10);// Y轴坐标
		}
		/*------------画多边形，需先画出来，不可透视线等内容------------------*/
		Path polygonPath = new Path();
		// The area starts on the X axis under the first point and ends under the last one; close()
		// joins those two axis points.
		polygonPath.moveTo(step, height);// X轴原点坐标
		polygonPath.lineTo(step, yData[0] + defalutSpace);// 起点坐标
		for (int i = 1; i < aniProgress.length; i++) {
			polygonPath.lineTo(((i + 1) * step), yData[i] + defalutSpace);
		}
		polygonPath.lineTo((aniProgress.length) * step, height);// X轴终点坐标
		polygonPath.close();
		Paint polygonPaint = new Paint();
		polygonPaint.setStyle(Paint.Style.FILL);// 实心
		// Vertical gradient from translucent red at the top of the view to white at its bottom
		// edge.
		Shader mShader = new LinearGradient(0, 0, 0, getHeight(),
				new int[] { Color.parseColor("#30FF0000"), Color.WHITE },
				null, Shader.TileMode.CLAMP);// LinearGradient对象
		polygonPaint.setShader(mShader);
		canvas.drawPath(polygonPath, polygonPaint);
		// ----------画线条-------------------//
		for (int i = 1; i < aniProgress.length; i++) {
			int rh = (int) (leftHeight - leftHeight * (aniProgress[i] / 100.0)) 
					+ getSpFromDp(10);
			// Same mapping as rh but for the previous point, so each segment joins point i-1 to
			// point i.
			int rhBefore=(int) (leftHeight - leftHeight * (aniProgress[i-1] / 100.0)+ getSpFromDp(10));
			canvas.drawLine(step * (i), rhBefore + defalutSpace, step * (i + 1),
					rh + defalutSpace, linePaint);
		}
		// ----------画点及点上的圆-------//
		for (int i = 0; i < aniProgress.length; i++) {
			int rh = (int) (leftHeight - leftHeight * (aniProgress[i] / 100.0))
					+ getSpFromDp(10);// Y轴坐标
			// Every point but the last gets a white centre, making a ring; the last stays a solid
			// red dot.
			if (i != aniProgress.length - 1) {
				canvas.drawCircle(step * (i + 1), rh + defalutSpace,
						getSpFromDp(3), linePaint);
				canvas.drawCircle(step * (i + 1), rh + defalutSpace,
						getSpFromDp(2), circlePaint);
			} else {
				canvas.drawCircle(step * (i + 1), rh + defalutSpace,
						getSpFromDp(3), linePaint);
			}
		}
		if (visibleTag != -1) {
			int rh = (int) (leftHeight - leftHeight * (aniProgress[visibleTag] / 100.0))
					+ getSpFromDp(10);// Y轴坐标
			String numText = "任务数:" + num[visibleTag];// 内容文本
			// Moves the text left by 5 px per character after the first plus 10 dp, so longer
			// strings start further left of the point.
			canvas.drawText(numText,
					(visibleTag + 1) * step - (numText.length() - 1) * 5
							- getSpFromDp(10), rh - getSpFromDp(20)
									+ defalutSpace, paint);
			String rankText = "任务排名:" + rank[visibleTag];// 内容文本
			canvas.drawText(rankText,
					(visibleTag + 1) * step - (rankText.length() - 1) * 5
							- getSpFromDp(10), rh - getSpFromDp(5)
									+ defalutSpace, paint);
		}
	}

	private int getSpFromDp(int sp) {
		return dip2px(getContext(), sp);
	}

	/**
	 * dip to px
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 设置任务数
	 * 
	 * @param array 任务数
	 */
	public void setNum(int[] array) {
		this.num = array;
		postInvalidate();
	}

	/**
	 * 设置X轴时间备注
	 * 
	 * @param array 备注
	 */
	public void setXLineText(String[] array) {
		this.xMonths = array;
		postInvalidate();
	}

	/**
	 * 设置Y轴坐标
	 * 
	 * @param array Y轴坐标
	 */
	public void setYStep(int[] array) {
		this.ySteps = array;
		postInvalidate();
	}

	/**
	 * 点击位置靠近该点时显示其标记
	 * 
	 * @param index 月份下标，从0开始
	 * @param y 点击的纵坐标
	 */
	public void setVisbleTag(int index, int y) {
		// Repeats onDraw's height mapping with defalutSpace already included, but from the final
		// progress values rather than the animated ones.
		int leftHeight = getHeight() - defalutSpace * 2 - getSpFromDp(10);// Y轴总长度
		// progress is null until setProgress runs, so this must be called after it.
		int rh = (int) (leftHeight - leftHeight * (progress[index] / 100.0))
				+ defalutSpace + getSpFromDp(10);
		// Only a tap within 10 px of the point selects it; a miss leaves any earlier selection
		// showing.
		if (Math.abs(y - rh) < 10) {
			visibleTag = index;
			postInvalidate();
		}
	}

	/**
	 * 设置标记排名
	 * 
	 * @param array 排名
	 */
	public void setRank(int[] array) {
		this.rank = array;
		postInvalidate();
	}

	private class HistogramAnimation extends Animation {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Frames before the end scale linearly; the final frame copies exact values so
			// truncation cannot leave e.g. 0.99*73 = 72 instead of 73.
			if (interpolatedTime < 1.0f) {
				for (int i = 0; i < aniProgress.length; i++) {
					aniProgress[i] = (int) (progress[i] * interpolatedTime);
				}
			} else {
				for (int i = 0; i < aniProgress.length; i++) {
					aniProgress[i] = progress[i];
				}
			}
			// Each animation frame requests a redraw so onDraw picks up the new aniProgress
			// values.
			postInvalidate();
		}
	}
}
