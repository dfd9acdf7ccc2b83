/*
 * Shows a short text message in its own overlay window, added straight to the WindowManager rather
 * than through the platform Toast queue. makeText builds a black layout holding bold white
 * centered text, places it via setViewPosition and stores it as the next view. show() posts a show
 * runnable and, for a positive duration, a delayed hide on the same Handler, so both run in order
 * on the thread that built the object. handleShow and handleHide are the only code that attaches
 * or removes the window, keeping mView in step with what is attached.
 */
package com.syvovio.chmobile.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChMangerToast {
	/**
	 * 显示单位为毫秒
	 */
	public static final int LENGTH_SHORT = 2000;

	/**
	 * Created without a Looper argument, so it binds to the constructing thread, which must have a
	 * Looper.
	 */
	private final Handler mHandler = new Handler();

	private int mDuration = LENGTH_SHORT;

	private int mGravity = Gravity.CENTER;
	private int mX, mY;
	private float mHorizontalMargin;
	private float mVerticalMargin;

	private View mView;
	/**
	 * Set by makeText; handleShow attaches it only when it differs from the currently shown mView.
	 */
	private View mNextView;

	private WindowManager mWM;

	private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

	public static ChMangerToast makeText(Context context, CharSequence text,
			int duration, final String position) {
		ChMangerToast result = new ChMangerToast(context);
		
		// Can run before the view exists because it only stores gravity and offsets that
		// handleShow applies later.
		setViewPosition(result, position);

		LinearLayout mLayout = new LinearLayout(context);

		mLayout.setBackgroundColor(0xff000000);
		
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(0xffffffff);
		tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		tv.setGravity(Gravity.CENTER);
		
		int halfWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
		int tenthWidth = context.getResources().getDisplayMetrics().widthPixels / 10;

		LinearLayout.LayoutParams pLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		pLayoutParams.setMargins(5, 5, 5, 5);
		
		mLayout.addView(tv, pLayoutParams);

		result.mNextView = mLayout;
		// Zero or negative means show() schedules no automatic hide, so hide() must be called.
		result.mDuration = duration;

		return result;
	}

	public ChMangerToast(Context context) {
		init(context);
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		mGravity = gravity;
		mX = xOffset;
		mY = yOffset;
	}

	public void show() {
		mHandler.post(mShow);
		if (mDuration > 0) {
			// Each call schedules its own delayed hide; none are removed when show() is called
			// again.
			mHandler.postDelayed(mHide, mDuration);
		}
	}

	public void hide() {
		mHandler.post(mHide);
	}

	// ********************************************************************
	// private methods and variables
	// ********************************************************************
	private void init(Context context) {
		WindowManager.LayoutParams params = mParams;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not focusable and not touchable, so input goes to the window beneath; the screen stays
		// on while it is attached.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = android.R.style.Animation_Toast;
		params.type = WindowManager.LayoutParams.TYPE_TOAST;
		params.setTitle("Toast");

		mWM = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
	}

	private final Runnable mShow = new Runnable() {
		public void run() {
			handleShow();
		}
	};

	private final Runnable mHide = new Runnable() {
		public void run() {
			handleHide();
		}
	};

	private void handleShow() {
		// Skips repeated show() calls while the same view is attached; after handleHide clears
		// mView, the next show adds it again.
		if (mView != mNextView) {
			handleHide();
			mView = mNextView;

			int gravity = mGravity;
			mParams.gravity = gravity;
			if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
				mParams.horizontalWeight = 1.0f;
			}
			if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
				mParams.verticalWeight = 1.0f;
			}
			
			mParams.x = mX;
			mParams.y = mY;
			mParams.verticalMargin = mVerticalMargin;
			mParams.horizontalMargin = mHorizontalMargin;
			// Removes the view from any window it is still attached to before adding it again.
			if (mView.getParent() != null) {
				mWM.removeView(mView);
			}
			mWM.addView(mView, mParams);
		}
	}

	private void handleHide() {
		if (mView != null) {
			// note: checking parent() just to make sure the view has
			// been added...
			if (mView.getParent() != null) {
				mWM.removeView(mView);
			}
			mView = null;
		}
	}
	
	public static String[] positon = { "top", "middle", "bottom" };
	
	/**
	 * 设置消息显示的位置
	 * 
	 * @param toast
	 * @param msg
	 *            在屏幕上显示的位置
	 */
	public static void setViewPosition(ChMangerToast toast, String msg) {
		// Null or empty leaves the CENTER gravity from the field initializer.
		if (TextUtils.isEmpty(msg)) {
			return;
		}

		if (msg.equals(positon[0])) {
			toast.setGravity(Gravity.TOP ,0, 0);
		} else if (msg.equals(positon[1])) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			// Any other string, including a different case such as "Top", falls to BOTTOM.
			toast.setGravity(Gravity.BOTTOM ,0, 0);
		}
	}

}
