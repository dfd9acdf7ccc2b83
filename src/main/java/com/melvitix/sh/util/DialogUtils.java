/*
 * A progress dialog that cannot be cancelled. It finds its theme, layout and view ids by name
 * through RUtil, shows a message with a starting progress value, and sizes itself to a fraction of
 * the screen. The caller builds it and shows it, which runs onCreate and binds the view fields.
 * Only after that can setProgress update the bar and the text, because the fields are still null
 * before onCreate. While it is showing, several hardware keys are swallowed.
 */
package com.melvitix.sh.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * @ClassName: DialogUtils 
 * @Description: 自定义弹窗 ,用于显示进度窗口。
 */

public class DialogUtils extends Dialog {

	private Context context;
	private String title;
	private String msg;
	private int progress;
	private Handler myHandler;

	public DialogUtils(Context context, String msg,Handler mHandler,int progress) {
		// The theme is looked up by name at runtime, and RUtil returns 0 if no style with that
		// name exists.
		super(context, RUtil.getInstance().getStyleId(context, "shkx_Theme_Dialog"));
		this.context = context;
		this.msg = msg;
		this.progress = progress;
		myHandler = mHandler;
	}

	/**
	 * This shorter form leaves progress at 0 and the handler null, so the bar starts empty.
	 */
	public DialogUtils(Context context, String msg) {
		super(context, RUtil.getInstance().getStyleId(context, "shkx_Theme_Dialog"));
		this.context = context;
		this.msg = msg;
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RUtil.getInstance().getLayoutId(context, "shkx_dialogprogress"));
	
		tvtitle = (TextView) findViewById(RUtil.getInstance().getId(context, "dialog_titles"));
		tvcontent = (TextView) findViewById(RUtil.getInstance().getId(context, "update_text"));
		    progressBar = (ProgressBar) findViewById(RUtil.getInstance().getId(context, "update_progress"));
	        tvcontent.setText(msg);
	        progressBar.setProgress(progress);
	        // 手动设置宽高
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = this.getWindow().getAttributes();

			// For example, a 1080x1920 display gives a height of 1920*0.25 = 480 and a width of
			// 1080*0.85 = 918, and the casts cut off any fraction.
			lp.height = (int) (display.getHeight() * 0.25); // 高度设置为屏幕的0.25
			lp.width = (int) (display.getWidth() * 0.85); // 宽度设置为屏幕的0.85
			this.getWindow().setAttributes(lp);
			this.getWindow().setGravity(Gravity.CENTER); //设置对话框居中去画

	        // With this flag the back key and touches outside the dialog do not dismiss it.
	        setCancelable(false);//按返回键不能退出
	}
	 private TextView tvtitle;
	    private TextView tvcontent;
	    private ProgressBar progressBar;//进度条
	    private Button btnleft;
	    private Button btnright;
	    @Override 
	    public boolean onKeyDown(int keyCode,  KeyEvent event) { 
	            // Returning true marks these keys as consumed, so the default dialog handling
	            // never sees them; every other key goes to the superclass.
	            switch (keyCode) { 
	            case KeyEvent.KEYCODE_HOME:
	            case KeyEvent.KEYCODE_BACK:
	            case KeyEvent.KEYCODE_CALL:
	            case KeyEvent.KEYCODE_STAR:
	            case KeyEvent.KEYCODE_VOLUME_UP:
	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	            case KeyEvent.KEYCODE_SYM: 
	                    return true;
	            default: 
	                    return super.onKeyDown(keyCode, event); 
	            } 
	    } 
	private View.OnClickListener okListener;
	private View.OnClickListener cancelListener;

	        @Override 
	        public void onAttachedToWindow() {
	                super.onAttachedToWindow();
	        }
	    
	    /**
	     * Call this only after the dialog has been shown. For example, 42 sets the bar to 42 and
	     * the text to 正在更新下载(42%).
	     */
	    public void setProgress(int progress)
	    {
	    	progressBar.setProgress(progress);
	    	tvcontent.setText("正在更新下载("+progress+"%)");
	    }
}
