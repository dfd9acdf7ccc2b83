/*
 * Entry screen that inflates its layout by resource name and wires one button to open
 * LoadingActivity with a fixed flag extra. The back key is intercepted so the user must confirm
 * before the whole process ends.
 */
package com.melvitix.sh.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melvitix.powerenter.PEEditText;
import com.melvitix.sh.util.Component;
import com.melvitix.sh.util.RUtil;
import com.melvitix.sh.web.LoadingActivity;

public class MainActivity extends Activity {
	private EditText editText1,editText2;
	private Context context;
	private PEEditText password1,password2;
	private Button HUAWEI,jiaoyi,gotoweb,bt_goto;
	private EditText editText3,editText4;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name through RUtil at runtime, so a renamed
        // resource is not caught at compile time.
        setContentView(RUtil.getInstance().getLayoutId(this, "shkx_activity_main_enter"));
        init();
        bt_goto = (Button) findViewById(RUtil.getInstance().getId(this,"bt_goto"));
        bt_goto.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		gotoWeb();       		
        	}
        });
    }
    private void init(){
    }


    private void gotoWeb() {
    	String Flag="SYVOVIO";
		Intent intent=new Intent(MainActivity.this,LoadingActivity.class);
		intent.putExtra("Flag", Flag);
		MainActivity.this.startActivity(intent);
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 判断当前按下的按钮，这次是按下后退按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true below consumes the back press, so the activity stays open until the
			// user picks the confirm button.
			Component.confirmDialog(this,"您确定要退出程序吗？", 
					new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
								// After finish(), the app's own process is killed and System.exit
								// follows, which ends everything running in this process, not just
								// this screen.
								int pid= android.os.Process.myPid();
								android.os.Process.killProcess(pid);
								System.exit(0);
							}
					}, 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
					});
					return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
