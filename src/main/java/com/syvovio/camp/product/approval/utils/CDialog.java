/*
 * Shows a full-width loading dialog with an animated GIF and a message. It is sized to cover the
 * screen below the status bar and below a title bar whose height is read from the inflated layout.
 * Call setMessage before show, because show inflates a fresh view and copies the message into it
 * each time. dismiss does not close at once: it posts a close one second later on a Handler. show
 * cancels any such pending close, so a quick show after dismiss keeps the dialog open.
 */
package com.syvovio.camp.product.approval.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.gifView.GifView;

public class CDialog extends Dialog {

	private String message;
	private Context context;
	/**
	 * Created lazily by dismiss and shared with show, which clears its queue to cancel delayed
	 * closes.
	 */
	private Handler closeHandler;

	public CDialog(Context context) {
		super(context, R.style.TCTheme_dialog);
		this.context = context;
		message = "数据加载中，请稍后...";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 设置提示消息
	 * 
	 * @param message
	 *            提示消息
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * 显示提示
	 */
	public void show() {
		// Cancels every delayed close still queued by dismiss; without this, a close posted before
		// this show would hide the new dialog within a second.
		if (closeHandler != null) {
			closeHandler.removeCallbacksAndMessages(null);
		}
		View view = LayoutInflater.from(context).inflate(R.layout.approve_loading_layout, null);
		GifView mGifView = (GifView) view.findViewById(R.id.gifView);
		TextView tv_message = (TextView) view.findViewById(R.id.message);
		tv_message.setText(getMessage());
		// 标题栏
		View layoutTit = view.findViewById(R.id.layout_title);
		// The height comes from the title view's layout params, so only a fixed pixel height gives
		// a usable offset; MATCH_PARENT and WRAP_CONTENT are negative constants.
		int tittleheight = layoutTit.getLayoutParams().height;
		
		mGifView.setGifImageType(GifView.GifImageType.COVER);
		mGifView.setGifImage(R.drawable.data_loading);
		this.setContentView(view);
		Window mWindow = getWindow();
		 WindowManager.LayoutParams attrs = mWindow.getAttributes();
		 // 设置宽高：宽度铺满，高度为屏幕高度减去标题栏和状态栏
		 attrs.width = WindowManager.LayoutParams.FILL_PARENT;
		 // Example: a 1920 px display, a 96 px title and a 72 px status bar give a height of 1752
		 // and a y offset of 168.
		 attrs.height = mWindow.getWindowManager().getDefaultDisplay().getHeight() - tittleheight  - getStatusHeight();
		 attrs.y = getStatusHeight() + tittleheight ;
		 
		// 应用上去这些属性
		 onWindowAttributesChanged(attrs);
		super.show();
	}

	public void dismiss() {
		// The close runs one second later on the Looper of the thread that first calls dismiss,
		// so that thread must have one. Each call posts its own close.
		if (closeHandler == null) {
			closeHandler = new Handler();
		}
		closeHandler.postDelayed(new Runnable() {
			public void run() {
				closeDialog();
			}
		}, 1000);
	}

	private void closeDialog() {
		// Calls the base dismiss directly, because calling this class's dismiss would only post
		// another delayed close.
		super.dismiss();
	}

	public String getMessage() {
		return message;
	}
	/**
	 * 获取状态栏的高度
	 * @return
	 */
	public  int getStatusHeight(){
		
		int statusHeight = 0;
		Rect localRect = new Rect();
		// The top of the visible display frame is taken as the status bar height; it can be 0, for
		// example before the window has been laid out.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
		statusHeight = localRect.top;
		if (0 == statusHeight){
			Class<?> localClass;
			try {
				// The fallback reads the platform's internal status_bar_height dimension id by
				// reflection; any failure is swallowed and the method returns 0.
				localClass = Class.forName("com.android.internal.R$dimen");
				Object localObject = localClass.newInstance();
				int i5 = Integer.parseInt(localClass.getField("status_bar_height").get(localObject).toString());
				statusHeight = context.getResources().getDimensionPixelSize(i5);
			} catch (Exception e) {
			}
		}
		return statusHeight;
		
	}
}
