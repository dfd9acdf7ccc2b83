/*
 * Device-management bottom sheet whose only action button, btn_delete, goes to the caller's
 * listener.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.app.Activity;
import android.view.View;

import com.syvovio.camp.R;

/**
 * 设备管理底部弹窗：btn_delete 交给调用者处理（解绑）
 */
public class DeviceManagePopupWindow extends BottomPopupWindow {

    public DeviceManagePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        // Cancel, outside taps and Back are handled by the base class.
        super(context, R.layout.tc_devicemanage_popupwindow, itemsOnClick, R.id.btn_delete);
    }
}
