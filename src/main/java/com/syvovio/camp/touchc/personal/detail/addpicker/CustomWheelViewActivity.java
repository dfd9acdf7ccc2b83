/*
 * Picker screen for the kind of extra contact info: the wheel lists ITEMS, confirm returns the
 * chosen label, and every other exit returns nothing.
 */
package com.syvovio.camp.touchc.personal.detail.addpicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 员工详情编辑中“添加其他信息”的类型选择：滚轮选中一项后确定，
 * 以 resultCode 20 和 extra "wheelvalue" 返回；取消、点击上方空白处或返回键不返回结果
 */
public class CustomWheelViewActivity extends BaseActivity {

    /** 结果码，PersonalSSOEditInfoActivity 以此判断选择完成 */
    public static final int RESULT_WHEEL = 20;

    /**
     * Order matters, because the wheel's current index maps straight into this array.
     */
    private static final String[] ITEMS = {"电话", "地址", "微信", "QQ", "新浪微博", "腾讯微博"};

    @ViewInject(R.id.wheel)
    private WheelView wheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_personal_ssoinfo_edit_wheelview);
        // setAdapter resets the selection to index 0, so the picker always opens on the first
        // entry.
        wheel.setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return ITEMS.length;
            }

            @Override
            public String getItem(int index) {
                return ITEMS[index];
            }

            @Override
            public int getMaximumLength() {
                return 4;
            }
        });
    }

    @OnClick(R.id.btn_confirm)
    public void onClickConfirm(View v) {
        Intent intent = new Intent();
        // getCurrentItem is a 0-based index in 0..5 here; for example, 3 gives "QQ".
        intent.putExtra("wheelvalue", ITEMS[wheel.getCurrentItem()]);
        setResult(RESULT_WHEEL, intent);
        finish();
    }

    @OnClick({R.id.btn_cancel, R.id.rl_top})
    public void onClickCancel(View v) {
        // Without setResult the caller gets RESULT_CANCELED, which is not RESULT_WHEEL.
        finish();
    }
}
