/*
 * Shows a fixed information page: on creation it loads the address SysUtil resolves for the
 * "aboutURL" key into the content web view. Tapping either the back text or the title text closes
 * the screen.
 */
package com.syvovio.camp.touchc.personal;

import android.os.Bundle;
import android.view.View;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.ContentWebView;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 关于
 *
 */
public class AboutActivity extends BaseActivity {

    @ViewInject(R.id.contentWebView)
    ContentWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_about);
        webView.loadUrl(SysUtil.getUrl("aboutURL"));
    }

    @OnClick({R.id.txt_back, R.id.txt_title})
    public void onClickBack(View v) {
        finish();
    }

}
