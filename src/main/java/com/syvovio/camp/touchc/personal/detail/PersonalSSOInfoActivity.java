/*
 * Shows the signed-in user's profile by fetching it from the server into fixed labelled rows plus
 * one extra row per additional account. getDataFromServer parses the reply's "message" object,
 * masks the ID and card numbers, fills the text views and reveals only the rows whose value is not
 * "[]". It keeps the parsed object in obj for the edit screen. An "UPDATE_MY_INFORMATION_DATA"
 * broadcast clears the extra rows, hides some rows and runs the fetch again. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field views are bound from annotated ids; the rl_ rows are only ever switched to VISIBLE in the
 * success handler and to GONE in the receiver.
 */
public class PersonalSSOInfoActivity extends BaseActivity {

	/**
	 * Holds the last successfully parsed "message" object; it stays null until the first fetch
	 * succeeds.
	 */
	private JSONObject obj;
	@ViewInject(R.id.navImgBack)
	private ImageView btn_back;
	@ViewInject(R.id.bt_edit1)
	private TextView bt_edit1;
	@ViewInject(R.id.user_name)
	private TextView user_name;
	@ViewInject(R.id.user_id)
	private TextView user_id;
	@ViewInject(R.id.user_bank)
	private TextView user_bank;
	@ViewInject(R.id.user_ic)
	private TextView user_ic;
	@ViewInject(R.id.user_email)
	private TextView user_email;
	@ViewInject(R.id.user_phonenumber)
	private TextView user_phonenumber;
	@ViewInject(R.id.user_phonenumber_office)
	private TextView user_phonenumber_office;
	@ViewInject(R.id.user_spare_mobile)
	private TextView user_spare_mobile;
	@ViewInject(R.id.user_phonenumber_company)
	private TextView user_phonenumber_company;
	@ViewInject(R.id.user_ou)
	private TextView user_ou;
	@ViewInject(R.id.user_position)
	private TextView user_position;
	//邮寄地址
	@ViewInject(R.id.user_address)
	private TextView user_address;
	//动态展示数据的行布局
	@ViewInject(R.id.rl_user_name)
	private RelativeLayout rl_user_name;
	@ViewInject(R.id.rl_user_id)
	private RelativeLayout rl_user_id;
	@ViewInject(R.id.rl_user_ic)
	private RelativeLayout rl_user_ic;
	@ViewInject(R.id.rl_user_bank)
	private RelativeLayout rl_user_bank;
	@ViewInject(R.id.rl_user_email)
	private RelativeLayout rl_user_email;
	@ViewInject(R.id.rl_user_phonenumber)
	private RelativeLayout rl_user_phonenumber;
	@ViewInject(R.id.rl_user_phonenumber_office)
	private RelativeLayout rl_user_phonenumber_office;
	@ViewInject(R.id.rl_user_spare_mobile)
	private RelativeLayout rl_user_spare_mobile;
	@ViewInject(R.id.rl_user_phonenumber_company)
	private RelativeLayout rl_user_phonenumber_company;
	@ViewInject(R.id.rl_user_ou)
	private RelativeLayout rl_user_ou;
	@ViewInject(R.id.rl_user_position)
	private RelativeLayout rl_user_position;
	@ViewInject(R.id.rl_user_address)
	private RelativeLayout rl_user_address;
	/**
	 * Created and registered in onCreate, then unregistered in onDestroy, so the two must stay
	 * paired.
	 */
	private MyReciver myReciver;//广播接收者
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The annotated views are used right after this, so the layout must be set first; the edit
		// button is then hidden until obj has been filled.
		setContentView(R.layout.tc_activity_personal_ssoinfo);
		//初始化该处隐藏
		bt_edit1.setVisibility(View.GONE);
		//获取数据
		getDataFromServer();
		//返回事件
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PersonalSSOInfoActivity.this.finish();
			}
		});
		//编辑信息
		bt_edit1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The edit screen gets the profile as a JSON string; obj is non-null here only
				// because the button is shown after obj is assigned.
				Intent intent_e = new Intent(PersonalSSOInfoActivity.this,PersonalSSOEditInfoActivity.class);
				intent_e.putExtra("obj", obj.toString());
				startActivity(intent_e);
			}
		});
		//广播
		myReciver = new MyReciver();// 创建广播实例，注册广播
		// Listens only for the update action that MyReciver checks, so editing elsewhere triggers
		// a reload.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UPDATE_MY_INFORMATION_DATA");
		registerReceiver(myReciver, intentFilter);
	}
	//请求服务器，获取数据
	private void getDataFromServer(){
		// The progress dialog is dismissed at the start of both callbacks, so it closes on failure
		// as well as on success.
		final CProgressDialog dialog = new CProgressDialog(context);
		dialog.show();
		HttpUtils hu = SysUtil.getHttpUtils();
		RequestParams jp = SysUtil.getJsonParams(null);
		// A GET to the URL resolved for "sso_fca_userinfo"; the callbacks touch views directly.
		hu.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("sso_fca_userinfo"), jp, new RequestCallBack<String>(){
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				//请求失败
				dialog.dismiss();
				arg0.printStackTrace();
				Toast.makeText(context, "请求数据失败，请您稍后重试", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				dialog.dismiss();
				try {
					LogUtils.i("get data form server result====");
					// The reply must be a JSON object with a "message" object; if either is
					// missing, the outer catch shows the failure toast.
					JSONObject json1 = new JSONObject(result.result);
					JSONObject json2 = json1.getJSONObject("message");
					// Set before the button is revealed so a click always finds data.
					obj = json2;
					//获取成功，页面展示编辑按钮
					bt_edit1.setVisibility(View.VISIBLE);
					LogUtils.i("员工详情====");
					//身份证号
					String ic = json2.getString("ICNUM");
					//本地混淆处理
					if(!ic.equals("[]"))
						ic = ic.substring(0, Math.min(5, ic.length()))+"**********"+ic.substring(Math.min(15, ic.length()));
					// Unless the value is "[]", the first five characters are kept, ten stars are
					// added, and everything from index 15 on is appended. An 18-character value
					// "ABCDEFGHIJKLMNOPQR" becomes "ABCDE**********PQR". An 8-character value
					// keeps its first five characters plus the stars, because substring(8) is
					// empty.
					user_ic.setText(ic);
					//银行卡号
					String bank = json2.getString("CARD");
					// Replaces the first 15 characters with 15 stars and keeps the rest. A
					// 19-character number shows as 15 stars followed by its last 4 digits.
					if(!bank.equals("[]"))
						bank = "***************"+bank.substring(15);
					user_bank.setText(bank);
					// Each getString throws if its key is absent, which aborts the rest of the
					// fill and shows the failure toast.
					user_name.setText(json2.getString("SNAME"));
					user_id.setText(json2.getString("PERNR"));
					user_email.setText(json2.getString("MAIL"));
					user_phonenumber.setText(json2.getString("MOBILE"));
					user_phonenumber_office.setText(json2.getString("office"));
					user_spare_mobile.setText(json2.getString("Spare_Mobile"));
					user_phonenumber_company.setText(json2.getString("company"));
					user_ou.setText(json2.getString("OU"));
					user_position.setText(json2.getString("Postion"));
					//邮寄地址
					user_address.setText(json2.getString("Address"));
					//动态展示数据起始，值为"[]"的行不显示
					if(!user_name.getText().toString().equals("[]"))
						rl_user_name.setVisibility(View.VISIBLE);
					// "[]" marks an empty value; its row is simply left as it was, so nothing is
					// hidden here.
					if(!user_id.getText().toString().equals("[]"))
						rl_user_id.setVisibility(View.VISIBLE);
					if(!user_ic.getText().toString().equals("[]"))
						rl_user_ic.setVisibility(View.VISIBLE);
					if(!user_bank.getText().toString().equals("[]"))
						rl_user_bank.setVisibility(View.VISIBLE);
					//邮箱小写处理
					if(!user_email.getText().toString().equals("[]")){
						rl_user_email.setVisibility(View.VISIBLE);
						// Lowercasing happens after the "[]" check, so the sentinel is never
						// altered.
						user_email.setText(user_email.getText().toString().toLowerCase());
					}
					if(!user_phonenumber.getText().toString().equals("[]"))
						rl_user_phonenumber.setVisibility(View.VISIBLE);
					if(!user_phonenumber_office.getText().toString().equals("[]"))
						rl_user_phonenumber_office.setVisibility(View.VISIBLE);
					if(!user_spare_mobile.getText().toString().equals("[]"))
						rl_user_spare_mobile.setVisibility(View.VISIBLE);
					if(!user_phonenumber_company.getText().toString().equals("[]"))
						rl_user_phonenumber_company.setVisibility(View.VISIBLE);
					if(!user_ou.getText().toString().equals("[]"))
						rl_user_ou.setVisibility(View.VISIBLE);
					if(!user_position.getText().toString().equals("[]"))
						rl_user_position.setVisibility(View.VISIBLE);
					if(!user_address.getText().toString().equals("[]"))
						rl_user_address.setVisibility(View.VISIBLE);
					//动态展示数据结束
					//附加账号信息展示
					Object account_obj = json2.get("attr");
					// Extra accounts are read only when "attr" is an object; any other type skips
					// this block without an error.
					if(account_obj instanceof JSONObject)
					{
						try {
							JSONObject atr = json2.getJSONObject("attr");
							LogUtils.i(atr.toString());
							//获得所有的key值
				            Iterator<?> keyIter= atr.keys();
				            String key;
				            String value;
				            while (keyIter.hasNext()) {
				            	key = keyIter.next().toString();//保存key值
				            	LogUtils.i(key);
				                value = atr.getString(key);//获取key值对应的value
				                LogUtils.i(value);
				                // Inflates one row per key with no parent and appends it to
				                // ll_add; rows from earlier fetches remain unless the receiver has
				                // cleared them.
				                View inflate = LayoutInflater.from(PersonalSSOInfoActivity.this).inflate(R.layout.tc_activity_personal_ssoinfo_add, null);
				                TextView tv_value = (TextView)inflate.findViewById(R.id.tv_value);
				                TextView tv_key = (TextView)inflate.findViewById(R.id.tv_key);
				                tv_value.setText(value);
				                // The label is the key's first two characters. Two specific
				                // prefixes get a fixed suffix appended, and all other keys show
				                // just those two characters.
				                String temp = key.substring(0,2);
				                if(temp.equals("腾讯")||temp.equals("新浪"))
				                	temp+="微博";
				                tv_key.setText(temp);
				                ll_add.addView(inflate);
				            }
						} catch (JSONException e) {
							// A JSON error here drops only the extra rows; the fixed rows have
							// already been filled.
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any other failure while parsing or filling gives the same toast as a network
					// failure.
					Toast.makeText(context, "请求数据失败，请您稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	//附加信息布局
	@ViewInject(R.id.ll_add)
	private LinearLayout ll_add;
	
	/**
	 * 广播接收者
	 */
	public class MyReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			// The extra rows are cleared first, so the new fetch does not add duplicates to the
			// ones already shown.
			if (action.equals("UPDATE_MY_INFORMATION_DATA")) {
				//清除附加信息
				ll_add.removeAllViews();
				//固定页面
				rl_user_phonenumber.setVisibility(View.GONE);
				// These rows are hidden before the refetch, so a value that has become "[]"
				// disappears. The name, ID, card, email, OU and position rows keep their current
				// visibility.
				rl_user_phonenumber_office.setVisibility(View.GONE);
				rl_user_spare_mobile.setVisibility(View.GONE);
				rl_user_phonenumber_company.setVisibility(View.GONE);
				rl_user_address.setVisibility(View.GONE);
				getDataFromServer();
			}
		}
	}

	/**
	 * 销毁时注销广播
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here stops broadcasts from reaching views of a destroyed activity.
		unregisterReceiver(myReciver);
	}
}
