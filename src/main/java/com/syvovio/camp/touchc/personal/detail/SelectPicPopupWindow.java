/*
 * Avatar bottom sheet with two caller-handled buttons, take photo and pick photo, on top of the
 * base cancel behaviour.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.app.Activity;
import android.view.View;

import com.syvovio.camp.R;

/**
 * 修改头像的底部弹窗：btn_take_photo 拍照、btn_pick_photo 从相册选择，交给调用者处理
 */
public class SelectPicPopupWindow extends BottomPopupWindow {

    public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context, R.layout.tc_myinformation_popupwindow, itemsOnClick, R.id.btn_take_photo, R.id.btn_pick_photo);
    }
}
