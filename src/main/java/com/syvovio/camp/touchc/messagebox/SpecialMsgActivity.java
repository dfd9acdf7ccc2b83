/*
 * Shows one message passed in by extras: it rebuilds a SpecialMsgBean, then loads a local page
 * that shows a loading image and sends the WebView on to the message's hrefUrl. The menu button
 * toggles a popup with two actions. Share sends the title and link through a system chooser.
 * Collect saves the bean to the local database, or removes the stored row when one with the same
 * id already exists.
 */
package com.syvovio.camp.touchc.messagebox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.ToolsUtil;
import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.CHWebViewClient;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Date;

public class SpecialMsgActivity extends BaseActivity {
	@ViewInject(R.id.webView)
	CHWebView webView;
	@ViewInject(R.id.navTitle)
	TextView navTitle;
	private PopupWindow pop;
	private DbUtils dbUtils;
	/**
	 * Filled from the extras in onCreate before getHtml and initPop run; the popup's listeners
	 * read it later.
	 */
	private SpecialMsgBean msgBean = new SpecialMsgBean();
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_special_detail_layout);
		sp = SysUtil.getSp();
		dbUtils = SysUtil.getDb("TouchCV3.CHDB");
		Intent intent = getIntent();
		// The user ID comes from the CLOUD_USER_ID preference and falls back to "0".
		msgBean.setCId(sp.getString("CLOUD_USER_ID", "0"));
		msgBean.setContent(intent.getStringExtra("content"));
		msgBean.setHrefUrl(intent.getStringExtra("hrefUrl"));
		msgBean.setId(intent.getStringExtra("id"));
		msgBean.setName(intent.getStringExtra("name"));
		msgBean.setPictureUrl(intent.getStringExtra("pictureUrl"));
		msgBean.setPublished(intent.getBooleanExtra("published", true));
		msgBean.setSpecialId(intent.getIntExtra("specialId", 0));
		msgBean.setTitle(intent.getStringExtra("title"));
		msgBean.setUpdateTime(intent.getStringExtra("updateTime"));
		msgBean.setStoreTime(new Date());
		LogUtils.e(msgBean.getHrefUrl());

		navTitle.setText(intent.getStringExtra("nTitle"));

		webView.setWebViewClient(new CHWebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// The asset base URL lets the page load the bundled loading image; getHtml reads msgBean,
		// so it must run after the setters above.
		webView.loadDataWithBaseURL("file:///android_asset/",getHtml(),"text/html", "utf-8", null);
		initPop();
	}

	/**
	 * 初始化弹出框
	 */
	private void initPop() {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.message_special_xiala_item, null);
		// 查找控件
		TextView share = (TextView) contentView.findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				intent.putExtra(Intent.EXTRA_TEXT, msgBean.getTitle() + "："
						+ msgBean.getHrefUrl());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, "分享到"));
			}
		});
		final TextView collect = (TextView) contentView
				.findViewById(R.id.collect);
		try {
			// The initial label reflects whether a row with this id is already stored; on a
			// database error the label keeps its layout text.
			SpecialMsgBean bean = dbUtils.findById(SpecialMsgBean.class, msgBean.getId());
			if(bean == null){
				collect.setText("收藏");
			}else{
				collect.setText("取消收藏");
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		collect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Re-queries on each click so the toggle acts on the current database state:
					// save when absent, otherwise delete the stored row.
					SpecialMsgBean bean = dbUtils.findById(SpecialMsgBean.class,msgBean.getId());
					if(bean == null){
						msgBean.setStoreTime(new Date());
						dbUtils.save(msgBean);
						collect.setText("取消收藏");
						ToolsUtil.showToast("收藏成功");
						pop.dismiss();
					}else{
						dbUtils.delete(bean);
						collect.setText("收藏");
						ToolsUtil.showToast("取消收藏成功");
						pop.dismiss();
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		});

		// The focusable, touchable and outside-touchable settings plus a background drawable let
		// the popup take input and react to taps outside it.
		pop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pop.setTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
	}
	/**
	 * Builds a loader page whose script redirects to hrefUrl. Backslashes are doubled first so the
	 * later escapes are not doubled again, quotes are escaped to stay inside the script's quoted
	 * string, and '<' becomes \x3c. For example, a'b becomes a\'b, and a null link becomes the
	 * text "null".
	 */
	private String getHtml(){
		// 转义后写入脚本中的单引号字符串
		String hrefUrl = String.valueOf(msgBean.getHrefUrl())
				.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
		StringBuffer html =new StringBuffer();
		html.append("<html>");
		html.append("<head>");
		html.append("<meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, width=device-width'>");
		html.append("</head>");
		html.append("<body style='text-align:center;'>");
		html.append("<div style='text-align:center;margin: 180px auto;'><img src='file:///android_asset/html/images/loading.gif' alt='loading' style='width:33px;height:33px'/></div>");
		html.append("</body>");
		html.append("<script type='text/javascript'>");
		html.append("window.location.href='"+hrefUrl+"';");
		html.append("</script>");
		html.append("</html>");
		return html.toString();
	}
	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	@OnClick({ R.id.tv_back, R.id.iv_back })
	public void onClickBack(View v) {
		// Needs two history entries behind the current one: the first entry is the loader page,
		// which would redirect again if the WebView went back to it.
		if (webView.canGoBackOrForward(-2)) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@OnClick(R.id.iv_meau)
	public void onClickClose(View v) {
		// The same button opens the popup under itself and closes it.
		if (pop.isShowing()) {
			pop.dismiss();
		} else {
			pop.showAsDropDown(v);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		return false;
	}

 
}
