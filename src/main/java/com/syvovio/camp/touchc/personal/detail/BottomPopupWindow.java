/*
 * Bottom sheet built from a layout: each listed button id sends clicks to the caller's listener,
 * btn_cancel closes it, and a transparent background lets outside taps and Back close it too.
 * Subclasses only choose the layout and the ids.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syvovio.camp.R;

/**
 * 底部弹窗：给定的按钮交给调用者处理，btn_cancel、点击窗外或返回键关闭弹窗。
 * 包装 PopupWindow 而不继承它：调用者传入 findViewById(..) 的结果，
 * 对 PopupWindow 的 showAtLocation(View/IBinder, ..) 两个重载会有歧义
 */
class BottomPopupWindow {

    private final PopupWindow window;

    BottomPopupWindow(Activity context, int layoutId, View.OnClickListener itemsOnClick, int... itemIds) {
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        // Width fills the screen and height wraps the layout; focusable true lets the window take
        // key events such as Back.
        window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (int id : itemIds) {
            // Each id, and btn_cancel below, must exist in the inflated layout, otherwise
            // findViewById returns null and this line throws.
            view.findViewById(id).setOnClickListener(itemsOnClick);
        }
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        window.setOutsideTouchable(true);
        // 有背景时点击窗外和返回键才能关闭弹窗
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        window.dismiss();
    }
}
