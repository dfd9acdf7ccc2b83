/*
 * A modal dialog that collects a six-character password through a LocalSAEditText field, checks
 * it, and hands the result to the caller's Handler. After setContentView, init configures the
 * field and both buttons. Confirm runs isVerify, then sends a Message with what 0 and clears and
 * closes the dialog. The int passed as theme is kept in str_rg and decides whether the password
 * value goes into the message: only when it is 1.
 */
package com.melvitix.sh.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.melvitix.powerenter.PEEditTextAttrSet;

import java.util.Date;

public class DialogPasswordActivity extends Dialog implements android.view.View.OnClickListener {

	private LocalSAEditText et_password;
	private Button btn_confirm,btn_cancel;
	private Handler myHandler;
	private  Activity activity;
	private Context context;
	private int str_rg=0;
	
	public DialogPasswordActivity(Context context, int theme, Handler myHandler) {
		// The theme argument is not used as a style: the style always comes from a named resource,
		// and the int is kept as str_rg.
		super(context, RUtil.getInstance().getStyleId(context, "shkx_Theme_Dialog1"));
		str_rg=theme;
		this.context=context;
		this.myHandler=myHandler;
		new DialogPasswordActivity(context, theme, myHandler, null);
	}
	public DialogPasswordActivity(Context context, int theme, Handler myHandler,AttributeSet attrs) {
		super(context, RUtil.getInstance().getStyleId(context, "shkx_Theme_Dialog1"));
		str_rg=theme;
		this.context=context;
		this.myHandler=myHandler;
	}
	
	@Override  
	    protected void onCreate(Bundle savedInstanceState) { 
	        super.onCreate(savedInstanceState);  
	        //去掉默认的title，注意，要在setContentView之前，否则会出现异常  
	         requestWindowFeature(Window.FEATURE_NO_TITLE);  
	         //弹出输入法时平移窗口
	         this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	         setContentView(RUtil.getInstance().getLayoutId(context, "shkx_dialog_password"));  //设置布局  
	         // init must run after setContentView, since its findViewById calls need the inflated
	         // layout.
	         init();
	         // The dialog is sized from the display: on a 1080 by 1920 screen it is 918 wide and
	         // 576 high.
	         Window dialogWindow = getWindow();
	         //得到上下文的WINDOW_SERVICE服务并强转为WindowManager
	         WindowManager m = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); // 获取屏幕宽、高用  	 
	         //得到当前屏幕的高宽
	         Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
	         //得到dialog的LayoutParams
	         WindowManager.LayoutParams params = dialogWindow.getAttributes();
	         //设置窗口高度为屏幕高度的0.3
	         params.height = (int) (d.getHeight() * 0.3); // 高度设置为屏幕的0.3
	         //设置窗口宽度为屏幕宽度的0.85
	         params.width = (int) (d.getWidth() *0.85); // 宽度设置为屏幕的0.85
	         //当dialog显现时候，设置dialog的LayoutParams
	         dialogWindow.setAttributes(params);
	         //设置dialog的显示位置居中
	         dialogWindow.setGravity(Gravity.CENTER);  
	         // Back presses and outside touches do not close it; only the two buttons call
	         // cancel().
	         setCancelable(false);
	}
	 

	private void init(){
		et_password=(LocalSAEditText) findViewById(RUtil.getInstance().getId(context, "dialog_password_dealpassword_edit"));
        //调用初始化方法
		PEEditTextAttrSet attr = new PEEditTextAttrSet();
		attr.name="password1";
		attr.clearWhenOpenKbd=true;
		attr.softkbdType=1;
		attr.softkbdMode=0;
		attr.kbdVibrator=true;
		attr.kbdRandom=false;
		// Equal minimum and maximum lengths of 6 ask for exactly six characters.
		attr.minLength=6;
		attr.maxLength=6;
		attr.encryptType=0;
		et_password.initialize(attr);
		// The prompt is appended when the cursor is missing or at the end, otherwise it is
		// inserted at the cursor, and then it is selected. On an empty field index is 0, so the
		// text is appended and characters 0 to 10 are selected.
		int index = et_password.getSelectionStart();
		String text="请输入e账户交易密码";
		Editable edit = et_password.getEditableText();
		if (index < 0 || index >= edit.length()){
			edit.append(text);
		}
		else{
			edit.insert(index, text);
		}
		et_password.setSelection(index, index +text.length());
		
		btn_confirm=(Button) findViewById(RUtil.getInstance().getId(context, "dialog_password_confirm_btn"));
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toNextActivity();
			}
		});
		btn_cancel=(Button) findViewById(RUtil.getInstance().getId(context, "dialog_password_cancel_btn"));
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
				et_password.clear();
			}
		});
	}

	protected void toNextActivity() {
		// On a failed check the input is cleared and the dialog stays open for another try.
		if(!isVerify()){
			et_password.clear();
			return;
		}
		else{
				Message msg = new Message();
				Bundle bundle=new Bundle();
				msg.what=0;
				// Only when str_rg is 1 is the value read, with the current epoch milliseconds as
				// the timestamp argument; otherwise the message carries an empty bundle.
				if(str_rg==1){
					Date date=new Date();
					Long msec=date.getTime();
					String timeStamp =Long.toString(msec);
					String password = et_password.getValue(timeStamp);
					bundle.putString("password", password);
				}
				msg.setData(bundle);
				myHandler.sendMessage(msg);
				// Clearing before cancel leaves no entered value in the field after the dialog
				// closes.
				et_password.clear();
				cancel();
			}
	}

	@Override
	public void onClick(View v) {
		
	}
	private boolean isVerify(){
		boolean valid = false;
		// validity_check is called up to twice: -1 means empty, -2 means shorter than six, and any
		// other result counts as valid.
		if(et_password.validity_check() == -1)
			Toast.makeText(this.getContext(), "密码不能为空", Toast.LENGTH_LONG).show();
		else if(et_password.validity_check() == -2)
			Toast.makeText(this.getContext(), "密码长度不能小于6位", Toast.LENGTH_LONG).show();
		else
			valid = true;
		return valid;
	}
}
