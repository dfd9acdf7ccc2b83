/*
 * Loads the user's mails once in onCreate with a GET and shows one row per mail. Each element of
 * the JSON array reply is kept as a raw JSONObject in mails, and the inner adapter reads it
 * directly, so the rows depend on the keys title, read, time and content. The back view closes the
 * screen through the @OnClick binding.
 */
package com.syvovio.camp.product.mail;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 邮箱首页（消息中心“星河邮箱”进入），布局mail_activity_main：列出当前用户的邮件(mailList)，未读的标题加粗
 */
public class MailMainActivity extends BaseActivity {

	@ViewInject(R.id.listview)
	private ListView listview;
	/**
	 * Shared with MailAdapter; onSuccess refills this instance in place.
	 */
	private List<JSONObject> mails = new ArrayList<JSONObject>();
	private MailAdapter adapter = new MailAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_activity_main);
		listview.setAdapter(adapter);
		// Sent only once, from onCreate; the list is not refreshed when the screen comes back into
		// view.
		SysUtil.getHttpUtils().send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("mailList"), SysUtil.getRequestParams(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// The reply is parsed before mails is cleared, so a parse exception leaves
						// the old rows in place.
						JSONArray array = JSONArray.parseArray(response.result);
						mails.clear();
						for (int i = 0; i < array.size(); i++) {
							mails.add(array.getJSONObject(i));
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.e(msg, error);
						Toast.makeText(context, "邮件获取失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	@OnClick(R.id.iv_back)
	public void onClickBack(View view) {
		finish();
	}

	private class MailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mails.size();
		}

		@Override
		public Object getItem(int position) {
			return mails.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated against the parent without being attached, so the list can
				// reuse them.
				convertView = LayoutInflater.from(context).inflate(R.layout.mail_list_item, parent, false);
			}
			JSONObject mail = mails.get(position);
			TextView title = (TextView) convertView.findViewById(R.id.title_mail);
			title.setText(mail.getString("title"));
			// The weight is set on every bind because a recycled row keeps the previous mail's
			// weight; a missing read key gives false and so a bold title.
			title.setTypeface(null, mail.getBooleanValue("read") ? Typeface.NORMAL : Typeface.BOLD);
			((TextView) convertView.findViewById(R.id.time_mail)).setText(mail.getString("time"));
			((TextView) convertView.findViewById(R.id.content_mail)).setText(mail.getString("content"));
			return convertView;
		}
	}
}
