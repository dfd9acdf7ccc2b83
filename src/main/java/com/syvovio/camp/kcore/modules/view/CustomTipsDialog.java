/*
 * A Dialog whose whole content is one layout resource, given at construction and applied in
 * onCreate. A dialog built with only a context leaves layoutRes at 0.
 */
package com.syvovio.camp.kcore.modules.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class CustomTipsDialog extends Dialog {

    Context context;
    int layoutRes;
    public CustomTipsDialog(Context context) {
        super(context);
        this.context = context;
    }

    public CustomTipsDialog(Context context,int resLayout){
        super(context);
        this.context = context;
        layoutRes = resLayout;
    }

    public CustomTipsDialog(Context context, int theme, int resLayout) {
        super(context, theme);
        this.context = context;
        layoutRes=resLayout;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
    }
}
