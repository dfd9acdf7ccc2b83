/*
 * Asks for a password in a dialog and reports the result by broadcast instead of a callback. The
 * constructor inflates the caller's layout and wires the eye, cancel and confirm views right away,
 * so a layout lacking any of those ids fails at construction. The dialog never dismisses itself.
 */
package com.syvovio.camp.product.approval.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syvovio.camp.R;

/**
 * 系统密码输入对话框，布局由调用者给出（approve_cusom_dialog、approve_oa_cusom_dialog等，
 * 控件et_password、iv_eye、btn_cancle、btn_confirm）。
 * 确认发送广播CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON（extra password），取消发送CUSTOM_DIALOG_CLICK_CANCLE_BUTTON；
 * 由接收者关闭对话框。
 */
public class BrmLoginDialog extends Dialog implements View.OnClickListener {
	/**
	 * Receivers must register these exact action strings to hear the buttons.
	 */
	private static final String ACTION_CONFIRM = "CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON";
	private static final String ACTION_CANCLE = "CUSTOM_DIALOG_CLICK_CANCLE_BUTTON";

	private Context context;
	private EditText et_password;
	/**
	 * The password starts hidden; each eye tap flips this flag and swaps the transformation
	 * method.
	 */
	private boolean showPassword = false;

	public BrmLoginDialog(Context context, int theme, int layout) {
		super(context, theme);
		this.context = context;
		setContentView(layout);
		et_password = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.iv_eye).setOnClickListener(this);
		findViewById(R.id.btn_cancle).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_eye) {
			// 显示/隐藏密码
			showPassword = !showPassword;
			et_password.setTransformationMethod(showPassword ? HideReturnsTransformationMethod.getInstance()
					: PasswordTransformationMethod.getInstance());
			// Moves the cursor back to the end of the text after the transformation method is
			// swapped.
			et_password.setSelection(et_password.getText().length());
		} else if (id == R.id.btn_confirm) {
			String password = et_password.getText().toString();
			// Only a fully empty field is refused: a toast is shown, nothing is broadcast and the
			// dialog stays open, while whitespace still passes.
			if (password.equals("")) {
				Toast.makeText(context, "请输入密码！", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(ACTION_CONFIRM);
			intent.putExtra("password", password);
			send(intent);
		} else if (id == R.id.btn_cancle) {
			send(new Intent(ACTION_CANCLE));
		}
	}

	private void send(Intent intent) {
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
