/*
 * A non-cancelable dialog is built from the hy_dialog layout in one of two modes chosen in the
 * constructor. Type 1 shows a title with positive and negative buttons, and type 2 shows a
 * progress message. Only the chosen sub-view is made visible, and only its widgets are looked up.
 * Both constructors go through initProgressDialog. The title and button setters therefore need a
 * type 1 dialog, because their fields stay null otherwise. setProgressText has no effect on a type
 * 1 dialog.
 */
package com.syvovio.camp.product.task.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.camp.R;

public class TaskDialog extends Dialog {

	/**
	 * Assigned only for dialogType 1.
	 */
	private Button positiveButton, negativeButton;  
    /**
     * tv_title is set only for type 1, and tv_progress_txt only for type 2.
     */
    private TextView tv_title,tv_progress_txt;
    private EditText editText;
    
    public TaskDialog(Context context, int dialogType) {
        super(context);  
        initProgressDialog(context,dialogType);
    }  
      
    public TaskDialog(Context context, int theme, int dialogType) {  
        super(context, theme);  
        initProgressDialog(context,dialogType);
    }  
    
    private void initProgressDialog(Context context, int dialogType){
    	// Neither the back key nor outside touches close it by default, so callers must dismiss it
    	// themselves.
    	setCancelable(false);  //设置不可取消
    	LayoutInflater mLayoutInflater = (LayoutInflater) context      
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View v = mLayoutInflater.inflate(R.layout.hy_dialog, null); 
        LinearLayout dialog_view;
	    LinearLayout progress_view;
        // Any type other than 1 or 2 makes neither sub-view visible and leaves every widget field
        // null.
        switch(dialogType){
        case 1:
        	 dialog_view = (LinearLayout)v.findViewById(R.id.dialog_view);
        	 dialog_view.setVisibility(View.VISIBLE);
        	 positiveButton = (Button)v.findViewById(R.id.positiveButton);
        	 negativeButton = (Button)v.findViewById(R.id.negativeButton);
        	 tv_title = (TextView)v.findViewById(R.id.title);
        	 break;
        case 2:
        	  progress_view = (LinearLayout)v.findViewById(R.id.progress_view);
        	  progress_view.setVisibility(View.VISIBLE);
        	  tv_progress_txt = (TextView)v.findViewById(R.id.message);
        	break;
        }
      
        addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(v,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  
                ViewGroup.LayoutParams.MATCH_PARENT));  
    }
    
    /**
     * Requires a type 1 dialog; on type 2 the button field is null.
     */
    public void setNegativeButtonListener(View.OnClickListener listener){
    	negativeButton.setOnClickListener(listener);
    }  
      
    public void setPostiveButtonListener(View.OnClickListener listener){
    	positiveButton.setOnClickListener(listener);
    }
    
    /**
     * 设置Dialog的Title信息
     */
    public void setDialogTitle(String dialogTitle){
    	tv_title.setText(dialogTitle);
    }
    
    /**
     * 获取EditText的内容
     */
    public String getEditText(){
    	return editText.getText().toString();
    }
    
    /**
	 * 设置进度信息
	 */
	public void setProgressText(String txt){
		// The null check lets type 1 dialogs ignore this call.
		if(tv_progress_txt != null){
			tv_progress_txt.setText(txt);
		}
	}
}
