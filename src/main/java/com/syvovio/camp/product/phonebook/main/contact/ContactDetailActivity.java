/*
 * Shows one contact, starting with what the local database knows. It then asks the search service
 * for position and department, and asks the label service, or its offline cache, for the groups
 * that hold the contact. isCollected is set from the CommonContactBean row. It changes only after
 * the server accepts an add or cancel, and every change rewrites the activity result and
 * broadcasts the new state. showLabels rebuilds labelJson on each label load and hands it to the
 * label editor, whose result 2 triggers another load.
 */
package com.syvovio.camp.product.phonebook.main.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.phonebook.bean.AllLabelBean;
import com.syvovio.camp.product.phonebook.bean.CommonContactBean;
import com.syvovio.camp.product.phonebook.bean.GroupContactBean;
import com.syvovio.camp.product.phonebook.main.label.EditContactLabelActivity;
import com.syvovio.camp.product.phonebook.util.ToolUtils;
import com.syvovio.camp.product.phonebook.widget.CustomLinearLayout;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URLEncoder;
import java.util.List;

/**
 * One contact, opened with the extras PERNR (contact id) and PERNRNAME (name). Shows the avatar,
 * name, position and department, the favourite star and the user's label groups that hold the
 * contact. Changing the star saves or deletes the CommonContactBean row, sends
 * UPDATE_COMMON_CONTACT_DATA and sets result 2, both with contactId and isCollected.
 * "Edit labels" opens EditContactLabelActivity (contactId, contactName, labelJson).
 */
public class ContactDetailActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.circleImage)
    private CircleImage circleImage;
    @ViewInject(R.id.pb_tv_name)
    private TextView tv_name;
    @ViewInject(R.id.tv_position)
    private TextView tv_position;
    @ViewInject(R.id.tv_department)
    private TextView tv_department;
    @ViewInject(R.id.cb_collection)
    private CheckBox cb_collection;
    @ViewInject(R.id.ll_label)
    private CustomLinearLayout ll_label;
    @ViewInject(R.id.btn_enter_label)
    private View btn_enter_label;

    /**
     * Matched against the PERNR of search hits and the openId of group members. Both comparisons
     * check it for null first.
     */
    private String contactId;
    private String contactName;
    /**
     * The logged-in user's id, empty if unset. It fills {openId} in the label and favourite URLs.
     */
    private String userId;
    /**
     * The handle on PhoneBookV4.CHDB used for favourite rows, cached department contacts and
     * cached label groups.
     */
    private DbUtils dbUtils;
    /**
     * The confirmed favourite state. Only the initial lookup and collectChanged change it.
     */
    private boolean isCollected;
    /** The contact's label groups as EditContactLabelActivity reads them: {label:[{id,name}]}. */
    private String labelJson = "{\"label\":[]}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pb_activity_contact_detail);
        contactId = getIntent().getStringExtra("PERNR");
        contactName = getIntent().getStringExtra("PERNRNAME");
        // An empty name also stops getContactInfo from sending a search.
        if (contactName == null) {
            contactName = "";
        }
        userId = SysUtil.getSp(this).getString("USER_ID", "");
        dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");

        iv_back.setOnClickListener(this);
        cb_collection.setOnClickListener(this);
        btn_enter_label.setOnClickListener(this);

        tv_name.setText(contactName);
        UserUtil.displaySSOUserIcon(circleImage, contactId, contactName);

        // What is known locally comes first: the favourite row and the cached department contacts.
        try {
            // A favourite row carries its own department, so the cached department contact is
            // consulted only when no favourite row exists.
            CommonContactBean bean = dbUtils.findById(CommonContactBean.class, contactId);
            isCollected = bean != null;
            if (bean != null) {
                tv_department.setText(bean.getCollectionDpartment());
            } else {
                GroupContactBean contact = dbUtils.findById(GroupContactBean.class, contactId);
                if (contact != null) {
                    tv_department.setText(contact.getOU());
                }
            }
        } catch (DbException e) {
            // A database error leaves isCollected false and the department blank until a search
            // reply fills it.
            e.printStackTrace();
        }
        cb_collection.setChecked(isCollected);
        // Setting the result now means even a back press with no change reports the current state
        // to the caller.
        setCollectResult();

        // The two requests run independently. The search reply may later overwrite the department
        // taken from the database.
        getContactInfo();
        getLabels();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.cb_collection:
                // The box shows the confirmed state until the server answers.
                cb_collection.setChecked(isCollected);
                changeCollect();
                break;
            case R.id.btn_enter_label:
                Intent intent = new Intent(this, EditContactLabelActivity.class);
                intent.putExtra("contactId", contactId);
                intent.putExtra("contactName", contactName);
                intent.putExtra("labelJson", labelJson);
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 2: the labels were saved.
        if (requestCode == 1 && resultCode == 2) {
            getLabels();
        }
    }

    /** Position and department from the search service (the row whose PERNR is this contact). */
    private void getContactInfo() {
        // With no name there is nothing to search for, and offline the fields keep their database
        // values.
        if (!NetWorkUtil.isConnect(this) || contactName.equals("")) {
            return;
        }
        String value;
        try {
            // Spaces are removed before encoding, so "A B" is searched as "AB".
            value = URLEncoder.encode(contactName.replace(" ", ""), "UTF-8");
        } catch (Exception e) {
            return;
        }
        HttpUtils httpUtils = SysUtil.getHttpUtils();
        // Only the first 20 hits are fetched. If the contact is not among them, position and
        // department stay as they were.
        httpUtils.send(HttpRequest.HttpMethod.GET,
                SysUtil.getUrl("search") + "?page_num=1&curr_num=20&value=" + value + "&oucode=",
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONArray data = JSONObject.parseObject(responseInfo.result)
                                    .getJSONObject("message").getJSONArray("Data");
                            // Hits are matched on PERNR because a name search can return several
                            // people with the same name.
                            for (int i = 0; data != null && i < data.size(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                if (contactId != null && contactId.equals(obj.getString("PERNR"))) {
                                    tv_position.setText(obj.getString("Postion"));
                                    tv_department.setText(obj.getString("OU"));
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Any parse error, such as a missing message object, is logged and
                            // leaves the fields unchanged.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * The user's label groups that hold this contact: from get_labelgrouplist when online,
     * otherwise from the groups cached in the AllLabelBean table.
     */
    private void getLabels() {
        if (!NetWorkUtil.isConnect(this)) {
            // Offline, the cached groups are rebuilt into the JSON shape the service returns, so
            // showLabels handles both sources the same way.
            JSONArray groups = new JSONArray();
            try {
                List<AllLabelBean> list = dbUtils.findAll(AllLabelBean.class);
                for (int i = 0; list != null && i < list.size(); i++) {
                    JSONObject group = new JSONObject();
                    group.put("id", list.get(i).getId());
                    group.put("name", list.get(i).getName());
                    // content and allContent are stored as JSON text and parsed back into arrays
                    // here.
                    group.put("content", JSONArray.parseArray(list.get(i).getContent()));
                    group.put("allContent", JSONArray.parseArray(list.get(i).getAllContent()));
                    groups.add(group);
                }
            } catch (Exception e) {
                // A failure part-way through keeps the groups built before it, and those are still
                // shown.
                e.printStackTrace();
            }
            showLabels(groups);
            return;
        }
        HttpUtils httpUtils = SysUtil.getHttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json");
        // {openId} is replaced with the user id. The reply body is parsed as a bare JSON array.
        httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("get_labelgrouplist").replace("{openId}", userId),
                params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            showLabels(JSONArray.parseArray(responseInfo.result));
                        } catch (Exception e) {
                            // A body that is not an array is logged, and the labels shown before
                            // stay in place.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        e.printStackTrace();
                        // A failed request leaves the previous labels and labelJson unchanged.
                        Toast.makeText(ContactDetailActivity.this, "获取标签失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** Keeps the groups whose members (allContent, else content) include this contact. */
    private void showLabels(JSONArray groups) {
        JSONArray labels = new JSONArray();
        for (int i = 0; groups != null && i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i);
            // allContent is preferred, and content is used only when allContent is absent.
            JSONArray members = group.getJSONArray("allContent");
            if (members == null) {
                members = group.getJSONArray("content");
            }
            for (int j = 0; members != null && j < members.size(); j++) {
                // For example, take group A with members [x, y] and group B with [y]. For contact
                // y, labelJson becomes {label:[A, B]} with each id and name, and for contact x it
                // becomes only A.
                if (contactId != null && contactId.equals(members.getJSONObject(j).getString("openId"))) {
                    JSONObject label = new JSONObject();
                    label.put("id", group.getIntValue("id"));
                    label.put("name", group.getString("name"));
                    labels.add(label);
                    // Stopping at the first match lists a group once, even if the contact appears
                    // in it twice.
                    break;
                }
            }
        }
        JSONObject json = new JSONObject();
        json.put("label", labels);
        // labelJson is replaced even when no group matches, leaving an empty label list.
        labelJson = json.toString();

        // Old label views are removed first, so repeated loads do not stack them.
        ll_label.removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            View item = LayoutInflater.from(this).inflate(R.layout.pb_item_contact_detail_label, null);
            TextView tv_label = (TextView) item.findViewById(R.id.tv_label);
            tv_label.setText(labels.getJSONObject(i).getString("name"));
            ll_label.addView(item);
        }
    }

    /** Adds or cancels the favourite on the server, then updates the local row and tells the others. */
    private void changeCollect() {
        if (!NetWorkUtil.isConnect(this)) {
            Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The box stays disabled until a callback runs, so a second tap cannot send another
        // request. Every callback path enables it again.
        cb_collection.setEnabled(false);
        HttpUtils httpUtils = SysUtil.getHttpUtils();
        if (isCollected) {
            String url = SysUtil.getUrl("cancel_collect").replace("{openId}", userId)
                    .replace("{collectionId}", contactId);
            RequestParams params = new RequestParams();
            params.addHeader("Content-Type", "application/json");
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // The local row is removed only after the server confirms. If the row is
                        // already gone, nothing is deleted.
                        CommonContactBean bean = dbUtils.findById(CommonContactBean.class, contactId);
                        if (bean != null) {
                            dbUtils.delete(bean);
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(ContactDetailActivity.this, "取消收藏成功!", Toast.LENGTH_SHORT).show();
                    collectChanged(false);
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    e.printStackTrace();
                    Toast.makeText(ContactDetailActivity.this, "取消收藏失败!", Toast.LENGTH_SHORT).show();
                    cb_collection.setEnabled(true);
                }
            });
        } else {
            String url = SysUtil.getUrl("add_collect").replace("{openId}", userId);
            JSONObject body = new JSONObject();
            body.put("collectionId", contactId);
            body.put("collectionName", contactName);
            // The department sent is whatever the screen shows at that moment: from the database,
            // from the search reply, or empty.
            body.put("collectionDpartment", tv_department.getText().toString());
            httpUtils.send(HttpRequest.HttpMethod.POST, url, ToolUtils.getLoginJsonParams(body.toString()),
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            CommonContactBean bean = new CommonContactBean();
                            bean.setCollectionId(contactId);
                            bean.setCollectionName(contactName);
                            bean.setCollectionDpartment(tv_department.getText().toString());
                            try {
                                // The table may not exist yet if no favourite has been stored
                                // locally.
                                dbUtils.createTableIfNotExist(CommonContactBean.class);
                                // Because collectionId is the key, saving the same contact again
                                // updates its row instead of adding another.
                                dbUtils.saveOrUpdate(bean);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(ContactDetailActivity.this, "收藏成功!", Toast.LENGTH_SHORT).show();
                            collectChanged(true);
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            e.printStackTrace();
                            String message = "收藏失败！请稍后再试";
                            try {
                                // A JSON failure body carries the reason in "info".
                                String info = JSONObject.parseObject(s).getString("info");
                                if (info != null) {
                                    message = info;
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            Toast.makeText(ContactDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                            cb_collection.setEnabled(true);
                        }
                    });
        }
    }

    /**
     * Applies a confirmed change in one place, so the state, checkbox, activity result and
     * broadcast stay in step.
     */
    private void collectChanged(boolean collected) {
        isCollected = collected;
        cb_collection.setChecked(collected);
        cb_collection.setEnabled(true);
        setCollectResult();
        // Receivers get the same contactId and isCollected pair as the activity result.
        Intent intent = new Intent("UPDATE_COMMON_CONTACT_DATA");
        intent.putExtra("contactId", contactId);
        intent.putExtra("isCollected", collected);
        sendBroadcast(intent);
    }

    /** Result 2 always carries the current favourite state. */
    private void setCollectResult() {
        Intent data = new Intent();
        data.putExtra("contactId", contactId);
        data.putExtra("isCollected", isCollected);
        // Result 2 is set on every call, replacing the earlier data.
        setResult(2, data);
    }
}
