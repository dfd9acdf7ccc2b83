/*
 * Shows a modal loading dialog with a spinning image and an optional message, centered and half
 * the display wide. Its style, layout, views and animation are all looked up by resource name
 * through RUtil rather than through generated constants. onCreate inflates the layout and binds
 * the views. Each show() then restarts the spin and applies the window settings and the message
 * again. The dialog can't be dismissed by touching outside it or by pressing back, so only code
 * can close it.
 */
package com.melvitix.sh.web;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvitix.sh.util.RUtil;
import com.melvitix.sh.util.Utils;

public class CustomProgressDialog4WebView extends Dialog {
	
	private LinearLayout dialog_view;
	private ImageView load;
	private Animation animation;
	private TextView prompt;
	private Context ctx;
	private String msg;

	public CustomProgressDialog4WebView(Context context, String msg) {
		// The dialog theme is resolved by name before the super call, because Dialog takes its
		// theme only in the constructor.
		super(context, RUtil.getInstance().getStyleId(context, "shkx_Custom_Progress"));
		this.ctx = context;
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RUtil.getInstance().getLayoutId(ctx, "shkx_progress_dialog"));
		prompt = (TextView) findViewById(RUtil.getInstance().getId(ctx, "message"));
		dialog_view = (LinearLayout)findViewById(RUtil.getInstance().getId(ctx, "dialog_view"));
		load = (ImageView)findViewById(RUtil.getInstance().getId(ctx, "spinnerImageView"));
		animation = AnimationUtils.loadAnimation(ctx, RUtil.getInstance().getAnimId(ctx, "shkx_loading"));
		load.startAnimation(animation);
		
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Alpha 0.70 makes the whole dialog window partly see-through, while a dimAmount of 0.1
        // darkens what is behind it only lightly.
        lp.alpha = 0.70f;
        lp.dimAmount = 0.1f;
        // The cast truncates, so a display 1081 px wide gives 540.5, which becomes 540 px.
        lp.width = (int) (display.getWidth() * 0.5);
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        
        // An empty message makes the text view GONE, so it takes no layout space and only the
        // spinner shows.
        if (Utils.isEmpty(msg)) {
        	prompt.setVisibility(View.GONE);
        } else {
        	prompt.setText(msg);
        	prompt.setVisibility(View.VISIBLE);
        }
	}
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return super.onPreparePanel(featureId, view, menu);
	}

	@Override
	public void show() {
		// super.show() runs first because on the first display it triggers onCreate, which binds
		// load and prompt; startAnimation before that would find load null.
		super.show();
		animation = AnimationUtils.loadAnimation(ctx, RUtil.getInstance().getAnimId(ctx, "shkx_loading"));
		load.startAnimation(animation);
		
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.70f;
        lp.dimAmount = 0.1f;
        lp.width = (int) (display.getWidth() * 0.5);
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        
        if (Utils.isEmpty(msg)) {
        	prompt.setVisibility(View.GONE);
        } else {
        	prompt.setText(msg);
        	prompt.setVisibility(View.VISIBLE);
        }
	}
	
	//屏蔽返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes BACK, so the default cancel handling never runs; every other key
		// goes to Dialog as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
