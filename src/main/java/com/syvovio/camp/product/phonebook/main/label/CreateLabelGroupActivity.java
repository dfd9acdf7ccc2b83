/*
 * Lets the user name a label group and edit its member list, then either hand the edited list back
 * to the calling screen or post it to the server. The member list arrives as a JSON string extra
 * "jsonarray", and an optional "labelname" extra fills in the name. Member rows are inflated into
 * ll_add_person, and one action row (edit toggle and add button) always goes after them. The flag
 * field switches between view mode, built by getAddPersonData, and delete mode, built by
 * DeleteData; both clear nothing themselves and rebuild rows from jsonarray. Tapping add finishes
 * with result code 20, and a successful save finishes with result code 30.
 */
package com.syvovio.camp.product.phonebook.main.label;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.phonebook.util.ToolUtils;
import com.syvovio.camp.product.phonebook.widget.CustomLinearLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.UnsupportedEncodingException;

/**
 * 创建标签组页面
 */
public class CreateLabelGroupActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shows the member count, which is always derived from the number of children in ll_add_person
     * rather than from jsonarray.
     */
    @ViewInject(R.id.tv_person)
    private TextView tv_add_person;
    @ViewInject(R.id.ll_add_person)
    private CustomLinearLayout ll_add_person;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.iv_save)
    private ImageView iv_save;
    @ViewInject(R.id.et_name)
    private EditText et_name;
    /**
     * Read from shared preferences under "USER_ID" (empty string if absent) and sent as the group
     * owner's openId on save.
     */
    private String userId;
    private SharedPreferences preferences;
    /**
     * Member objects, each read for "name" and "id"; shrunk by delete taps, returned to the caller
     * on add and submitted on save.
     */
    private JSONArray jsonarray;
    private String labelname;
    /**
     * False means view mode and true means delete mode; only the edit control of the action row
     * toggles it.
     */
    private Boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pb_activity_createlabelgroup);
        preferences = SysUtil.getSp(context);
        userId = preferences.getString("USER_ID", "");
        iv_back.setOnClickListener(this);
        iv_save.setOnClickListener(this);
        //得到传递过来的数组
        jsonarray = JSONArray.parseArray(getIntent().getStringExtra("jsonarray"));
        // Must run after jsonarray is parsed, because it reads the array to build the rows.
        getAddPersonData();
        labelname = getIntent().getStringExtra("labelname");
        //若传入了标签组名则显示在editText上
        if (labelname != null && !labelname.trim().equals("")) {
            et_name.setText(labelname);
        }
        //调整editText数据长度，最多输入10个中文或者20个英文字符
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // Length is measured in GB18030 bytes, where a Chinese character takes 2 bytes and
                // an ASCII character 1, so the 20-byte cap means 10 Chinese or 20 English
                // characters; e.g. existing "标签" (4 bytes) plus typed "abc" (3 bytes) gives 7 and
                // is accepted.
                int destLen;
                int sourceLen;
                try {
                    // dest is the whole current text, including any selected range about to be
                    // replaced, and trimming means leading and trailing spaces are not counted.
                    destLen = dest.toString().trim().getBytes("GB18030").length;
                    sourceLen = source.toString().trim().getBytes("GB18030").length;
                    Log.e("filter", String.valueOf(destLen + sourceLen));
                    // Over the cap the whole insertion is rejected rather than truncated, so a
                    // long paste inserts nothing.
                    if (destLen + sourceLen > 20) {
                        Toast.makeText(CreateLabelGroupActivity.this, "中文不得超过10个字，\n英文不得超过20个字!", Toast.LENGTH_LONG)
                                .show();
                        source = "";
                    } else if (source.length() < 1 && (dend - dstart >= 1)) {
                        source = "";
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    source = "";
                }
                return source;
            }
        };
        et_name.setFilters(new InputFilter[]{inputFilter});
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_save:
                putDataToServer();
                break;
            default:
                break;
        }
    }

    //列表数据
    public void getAddPersonData() {
        //如果传过来的是空的，就只添加按钮栏
        if (jsonarray.isEmpty()) {
            // The count is read before the action row is added, so it shows 0 when the container
            // holds no rows.
            tv_add_person.setText("成员（" + ll_add_person.getChildCount() + "人）");
            AddDeleteBtn();
        } else {
            for (int i = 0; i < jsonarray.size(); i++) {
                final JSONObject obj = jsonarray.getJSONObject(i);
                String name = obj.getString("name");
                String id = obj.getString("id");
                final View tv = LayoutInflater.from(this).inflate(R.layout.pb_createlabelgroup_item, null);
                TextView tv_name = (TextView) tv.findViewById(R.id.tv_name);
                CircleImage circleImage = (CircleImage) tv.findViewById(R.id.circleImage);
                ImageView iv_del = (ImageView) tv.findViewById(R.id.iv_del);
                //赋值到控件上
                tv_name.setText(name);
                UserUtil.displaySSOUserIcon(context, circleImage, id, name);
                //隐去删除按钮
                iv_del.setVisibility(View.INVISIBLE);
                //加View到ll_add_person
                ll_add_person.addView(tv);

                // Updated after each added row; after the loop it equals the number of member
                // rows, because the action row is added only afterwards.
                tv_add_person.setText("成员（" + ll_add_person.getChildCount() + "人）");
            }
            AddDeleteBtn();
        }
    }

    //添加删除按钮
    public void AddDeleteBtn() {
        // Builds the trailing action row and appends it to ll_add_person; callers rely on it being
        // the last child.
        View tv = LayoutInflater.from(this).inflate(R.layout.pb_createlabelgroup_item_modify, null);
        LinearLayout ll_delete = (LinearLayout) tv.findViewById(R.id.ll_delete);
        LinearLayout ll_add = (LinearLayout) tv.findViewById(R.id.ll_add);
        //如果传过来数组为空的话就隐去删除按钮
        if (jsonarray.isEmpty()) {
            ll_delete.setVisibility(View.GONE);
            ll_delete.setEnabled(false);
        } else {
            ll_delete.setVisibility(View.VISIBLE);
            ll_delete.setEnabled(true);
        }
        //加View到ll_add_person
        ll_add_person.addView(tv);
        //点击编辑,初始flag为false
        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each branch clears every row first, because both builders append and also add
                // their own action row; without the clear, rows would be duplicated.
                if (flag) {
                    flag = false;
                    ll_add_person.removeAllViews();
                    getAddPersonData();
                } else {
                    flag = true;
                    ll_add_person.removeAllViews();
                    DeleteData();
                }
            }
        });
        //点击加号，携带当前数据返回
        ll_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the current, possibly shortened, member array and the typed name so the
                // caller can continue from this state.
                Intent intent = new Intent();
                //携带传过来的jsonarray
                intent.putExtra("jsonarray", jsonarray.toString());
                //携带标签组名
                intent.putExtra("labelname", et_name.getText().toString());
                intent.putExtra("flag", true);
                setResult(20, intent);
                finish();
            }
        });
    }

    // 删除显示
    public void DeleteData() {
        // Delete mode with no members shows only the action row.
        if (jsonarray.isEmpty()) {
            AddDeleteBtn();
        } else {
            for (int i = 0; i < jsonarray.size(); i++) {
                final JSONObject obj = jsonarray.getJSONObject(i);
                String name = obj.getString("name");
                String id = obj.getString("id");
                final View tv = LayoutInflater.from(this).inflate(R.layout.pb_createlabelgroup_item, null);
                // The whole person row is the tap target for removing that member.
                LinearLayout ll_person = (LinearLayout) tv.findViewById(R.id.ll_person);
                TextView tv_name = (TextView) tv.findViewById(R.id.tv_name);
                CircleImage circleImage = (CircleImage) tv.findViewById(R.id.circleImage);
                ImageView iv_del = (ImageView) tv.findViewById(R.id.iv_del);
                //赋值到控件上
                tv_name.setText(name);
                UserUtil.displaySSOUserIcon(context, circleImage, id, name);
                //显示删除按钮
                iv_del.setVisibility(View.VISIBLE);
                //加View到ll_add_person
                ll_add_person.addView(tv);

                tv_add_person.setText("成员（" + ll_add_person.getChildCount() + "人）");
                ll_person.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //移除当前联系人
                        ll_add_person.removeView(tv);
                        //本地数组除去相应的数据
                        jsonarray.remove(obj);
                        // Minus one because the action row is also a child; e.g. 3 members plus
                        // the action row is 4 children, removing one leaves 3, and the label shows
                        // 2.
                        tv_add_person.setText("成员（" + (ll_add_person.getChildCount() - 1) + "人）");
                        //如果当前数组除去后是空的话，就把页面的联系人移除完，只添加“添加删除”按钮
                        if (jsonarray.isEmpty()) {
                            ll_add_person.removeAllViews();
                            AddDeleteBtn();
                        }
                    }
                });
            }
            AddDeleteBtn();
        }
    }

    // 提交
    public void putDataToServer() {
        // Without a network connection nothing is validated or sent.
        if (!NetWorkUtil.isConnect(this)) {
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            //如果大于10个字就提示
            try {
                // The same 20-byte GB18030 limit as the input filter is checked again before
                // sending.
                if (et_name.getText().toString().trim().getBytes("GB18030").length > 20) {
                    Toast.makeText(this, "中文不得超过10个字，\n英文不得超过20个字!", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                // If the charset check throws, the length check is skipped and submission
                // continues.
                e.printStackTrace();
            }
            JSONObject sbmitObject = new JSONObject();
            // The request body is built before validation, but it is sent only when both checks
            // below pass.
            sbmitObject.put("openId", userId);
            //将name放在sbmitObject中
            sbmitObject.put("name", et_name.getText().toString().trim());
            //讲数组中的键id换成openId
            String str = jsonarray.toString().replaceAll("\"id\":", "\"openId\":");
            //生产新的数组
            final JSONArray subjsonarray = JSONArray.parseArray(str);
            //数组直接放进去
            sbmitObject.put("content", subjsonarray);
            //判断标签组名是否为空
            if (et_name.getText().toString().trim().equals("")) {
                // An empty name is reported before an empty member list, so only one message shows
                // at a time.
                Toast.makeText(this, "请输入标签组名称", Toast.LENGTH_SHORT).show();
            } else if (jsonarray.size() == 0) {
                //提交的时候要判断数组是否有数据
                Toast.makeText(this, "请添加成员", Toast.LENGTH_SHORT).show();
            } else {
                final CProgressDialog dialog = new CProgressDialog(this);
                dialog.show();
                // Outside touches cannot close the progress dialog while the request is in flight;
                // both callbacks dismiss it.
                dialog.setCanceledOnTouchOutside(false);
                HttpUtils httpUtils = SysUtil.getHttpUtils();
                RequestParams params = ToolUtils.getLoginJsonParams(sbmitObject.toString());
                httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("createLabel"), params, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String content) {
                        dialog.dismiss();
                        error.printStackTrace();
                        // For HTTP 400 the body's "code" is inspected, and only 2000701 (a
                        // duplicate group name) produces a message.
                        if (error.getExceptionCode() == 400) {
                            //在这里得到返回数据的状态码
                            Integer code = null;
                            try {
                                // A body that is not valid JSON leaves code null, and no message
                                // is shown.
                                code = JSONObject.parseObject(content).getInteger("code");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String msg = "标签组名称已存在，请重新输入";
                            if (code != null && code == 2000701) {
                                Toast.makeText(CreateLabelGroupActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(CreateLabelGroupActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        dialog.dismiss();
                        Toast.makeText(CreateLabelGroupActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        Intent it = new Intent();
                        // Result code 30 tells the caller the group was saved, as distinct from
                        // code 20 used by the add button.
                        setResult(30, it);
                        finish();
                    }

                });
            }
        }


    }
}
