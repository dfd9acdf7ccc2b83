/*
 * A ProgressDialog whose built-in look is replaced, on first show, by a custom layout with a
 * looping frame animation and a label. show() shows the dialog only when it is not already
 * showing, then runs init to install the layout. hide() and dismiss() stop the animation before
 * delegating. A message set before showing is stored and applied in init. Exceptions from show,
 * hide and dismiss are printed, not thrown.
 */
package com.syvovio.camp.kcore.modules.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.lidroid.xutils.util.LogUtils;

public class CProgressDialog extends ProgressDialog {
	private Context context;
	private TextView loading_message;
	private CharSequence message;

	public CProgressDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public CProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Stays null until init runs, which is why hide and dismiss check it before stopping.
	 */
	AnimationDrawable animaition;

	private void init() {
		setContentView(R.layout.common_progress_doing);
		ImageView imageView = (ImageView) findViewById(R.id.iv_loading);
		loading_message = (TextView) findViewById(R.id.loading_message);
		if (message != null) {
			loading_message.setText(message);
		}
		// The cast requires iv_loading's background to be an AnimationDrawable; any other drawable
		// throws ClassCastException, which show() catches and prints.
		animaition = (AnimationDrawable) imageView.getBackground();
		animaition.setOneShot(false);
		if (animaition.isRunning()) {
			animaition.stop();
		}
		animaition.start();

		
		// The back key can cancel the dialog, but a touch outside it cannot.
		setCanceledOnTouchOutside(false);
		setCancelable(true);

	}

	@Override
	public void show() {
		try {
			if (!isShowing()) {
				super.show();
				// init must come after super.show(), because show() runs ProgressDialog's
				// onCreate, which sets its own layout; calling setContentView afterwards replaces
				// that layout.
				init();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void hide() {
		try {
			LogUtils.d("dialog hide.....");
			if (animaition != null) {
				if (animaition.isRunning()) {
					animaition.stop();
				}
			}
			super.hide();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss() {
		try {
			LogUtils.d("dialog dismiss.....");
			if (animaition != null) {
				if (animaition.isRunning()) {
					animaition.stop();
				}
			}
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets only the custom label and never calls super; before the first show the label is null
	 * and the message is kept and applied when the layout is set up.
	 */
	@Override
	public void setMessage(final CharSequence message) {
		this.message = message;
		if (loading_message != null) {
			loading_message.setText(message);
		}
	}

}
