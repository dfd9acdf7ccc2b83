/*
 * Shows a full-width loading dialog built from a layout with an animated GIF and a message, sized
 * to fill the screen below the status bar and the layout's title bar. The message starts as a
 * fixed loading text and can be replaced with setMessage before show builds the view. show takes
 * the title height from the inflated layout params and the status bar height from getStatusHeight,
 * then sets the window height and y offset from them. dismiss does not close at once; it schedules
 * the real close one second later.
 */
package com.syvovio.camp.product.document.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.gifView.GifView;

import java.lang.reflect.Field;

public class CDialog extends Dialog {

    private Context context;
    private String message;

    public CDialog(Context context) {
        super(context, R.style.TCTheme_dialog);
        this.context = context;
        this.message = "数据加载中，请稍后...";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void show() {
        // The view is inflated anew on every call, so a message set between two shows is picked
        // up.
        View view = LayoutInflater.from(context).inflate(R.layout.approve_loading_layout, null);
        GifView gifView = (GifView) view.findViewById(R.id.gifView);
        TextView tv_message = (TextView) view.findViewById(R.id.message);

        tv_message.setText(getMessage());
        View titleView = view.findViewById(R.id.layout_title);
        ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
        // This is the height declared in the title view's layout params, read before any measuring
        // happens.
        int titleHeight = layoutParams.height;

        gifView.setGifImageType(GifView.GifImageType.COVER);
        gifView.setGifImage(R.drawable.data_loading);

        setContentView(view);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        // For a 1920 px display, a 48 px status bar and a 96 px title, the height is 1920 - 96 -
        // 48 = 1776 and y is 48 + 96 = 144.
        p.height = dialogWindow.getWindowManager().getDefaultDisplay().getHeight() - titleHeight - getStatusHeight();  // 高度为屏幕高度减去标题栏和状态栏
        p.y = getStatusHeight() + titleHeight;
        // Applies the changed attributes to the window before super.show() displays it.
        onWindowAttributesChanged(p);
        super.show();
    }

    @Override
    public void dismiss() {
        //延时关闭dialog,1s
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeDialog();
            }
        }, 1000);
    }

    /**
     * Calls Dialog.dismiss directly, which skips the delayed override above.
     */
    private void closeDialog() {
        super.dismiss();
    }

    public String getMessage() {
        return message;
    }

    public int getStatusHeight() {
        Rect rect = new Rect();
        // The top of the visible display frame equals the status bar height once the window is
        // laid out, and is 0 while that frame is not yet known.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        if (statusBarHeight == 0) {
            int statusHeight = 0;
            // The fallback reads the platform's status_bar_height resource id by reflection and
            // resolves it to pixels; if any step throws, 0 is returned.
            try {
                Class<?> class_c = Class.forName("com.android.internal.R$dimen");
                Object obj_c = class_c.newInstance();
                Field field_c = class_c.getField("status_bar_height");
                statusHeight = Integer.parseInt(field_c.get(obj_c).toString());
                statusHeight = context.getResources().getDimensionPixelSize(statusHeight);
            } catch (Exception e1) {
            }
            return statusHeight;
        } else {
            return statusBarHeight;
        }
    }
}
