/*
 * Handles taps on a tree of department and contact rows that TreeViewAdapter shows as one flat
 * list of ORGBean, where each row's level gives its depth. A leaf row opens ContactDetailActivity,
 * an expanded row collapses, and a collapsed clickable row expands. Expanding first closes other
 * branches, then inserts child departments from the local database. If there are no child
 * departments, it inserts the department's contacts instead, read from the local GroupContactBean
 * table when offline or fetched over HTTP and cached there when online. While contacts load, the
 * other rows are locked out of expanding, and every finishing path unlocks them again.
 */
package com.syvovio.camp.product.phonebook.main.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.phonebook.bean.CommonContactBean;
import com.syvovio.camp.product.phonebook.bean.GroupContactBean;
import com.syvovio.camp.product.phonebook.bean.ORGBean;
import com.syvovio.camp.product.phonebook.main.contact.ContactDetailActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于树状图item的点击
 */
public class TreeViewItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Used for Toasts and the network check; it is the same object as activity.
     */
    private Context context;
    private Activity activity;
    private TreeViewAdapter treeViewAdapter;
    /**
     * Rows deeper than the tapped row, collected when an expansion starts and removed from the
     * list only after the new children are inserted. It is a field rather than a local so the
     * asynchronous HTTP callbacks can reach it.
     */
    private ArrayList<ORGBean> elementsToDel2 = null;
    /**
     * Contacts of the department being expanded: read from the database when offline, or rebuilt
     * from the server reply and then saved when online.
     */
    private List<GroupContactBean> groupContactList;

    public TreeViewItemClickListener(Context context, TreeViewAdapter treeViewAdapter) {
        this.context = context;
        this.treeViewAdapter = treeViewAdapter;
        // The cast requires the Context passed in to be an Activity, otherwise a
        // ClassCastException is thrown here.
        activity = (Activity) context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The HTTP callback runs later and can only capture final locals, so position, the element
        // and the list are copied into final variables.
        final int pos = position;
        ORGBean element = (ORGBean) treeViewAdapter.getItem(position);
        final ArrayList<ORGBean> elements1 = treeViewAdapter.getElements();
        final ORGBean element1 = element;
        // Rows without children are contacts; their org_id and org_name go to the detail screen
        // under the PERNR and PERNRNAME keys.
        if (!element.isMhasChild()) {
            Intent intent = new Intent(activity, ContactDetailActivity.class);
            intent.putExtra("PERNR", element.getOrg_id());
            intent.putExtra("PERNRNAME", element.getOrg_name());
            activity.startActivityForResult(intent, 1);
        } else {
            // Collapsing removes the run of rows right after the tapped one whose level is deeper,
            // stopping at the first row at the same or a shallower level. For example, with levels
            // [0 tapped, 1, 2, 1, 0], the three middle rows are removed.
            if (element.isExpanded()) { // 折叠
                element.setExpanded(false);
                ArrayList<ORGBean> elementsToDel = new ArrayList<ORGBean> ();
                for (int i = position + 1; i < elements1.size(); i++) {
                    if (element.getLevel() >= elements1.get(i).getLevel()) {
                        break;
                    }
                    elementsToDel.add(elements1.get(i));
                }
                elements1.removeAll(elementsToDel);
                // Unlocks every row, which also releases any lock left by a contact load that was
                // still in progress.
                for (int a = 0; a < elements1.size(); a ++) {
                    elements1.get(a).setClickable(true);
                }
                treeViewAdapter.notifyDataSetChanged();
            } else {
                // Only this expand path checks isClickable; leaf taps and collapses work even
                // while rows are locked.
                if (element.isClickable()) {
                    Log.i("xyy", "部门id===" + element.getOrg_id());
                    elementsToDel2 = new ArrayList<ORGBean>();
                    // Every row anywhere in the list that is deeper than the tapped one is marked
                    // for removal, and every row at the same level is marked collapsed. This
                    // leaves at most one branch open per level, and it also closes the tapped
                    // row's siblings.
                    for (int a = 0; a < elements1.size(); a ++) {
                        if (element.getLevel() < elements1.get(a).getLevel()) {
                            elementsToDel2.add(elements1.get(a));
                            elements1.get(a).setExpanded(false);
                        } else if (element.getLevel() == elements1.get(a).getLevel()) {
                            elements1.get(a).setExpanded(false);
                        }
                    }
                    // The row is marked expanded before loading, so the insert checks below can
                    // tell whether it was collapsed while contacts were still loading.
                    element.setExpanded(true);

                    // 使用工具类 连接到数据库
                    DbUtils db = SysUtil.getDb("PhoneBookV4.CHDB");
                    List<ORGBean> list = null;
                    try {
                        // Child departments are looked up by parent_id equal to the tapped row's
                        // org_id. If there are none, the row is a department whose contacts must
                        // be loaded.
                        list = db.findAll(Selector.from(ORGBean.class).where("parent_id", "=", element.getOrg_id()));
                        int size = list.size();
                        if (size == 0) {
                            // Locks every other row against expanding until the contacts have been
                            // inserted.
                            for (int z = 0; z < elements1.size(); z ++) {
                                if (!element.getOrg_id().equals(elements1.get(z).getOrg_id())) {
                                    elements1.get(z).setClickable(false);
                                }
                            }
                            groupContactList = new ArrayList<GroupContactBean>();
                            Log.i("xyy", "id===" + element.getOrg_id());
                            if (!NetWorkUtil.isConnect(context)) { // 无网络 读数据
                                DbUtils dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
                                // Offline: contacts are read from the cache that earlier online
                                // expansions filled, matched by OU_CODE.
                                groupContactList = dbUtils.findAll(Selector.from(GroupContactBean.class).where(WhereBuilder.b("OU_CODE", "=", element.getOrg_id())));

                                // If the cache is empty, the network error string is shown,
                                // because no contacts can be loaded without a connection.
                                if (groupContactList != null && groupContactList.size() > 0) {
                                    Log.i("xyy", "size===" + groupContactList.size());
                                    for (int i = 0; i < groupContactList.size(); i++) {
                                        ORGBean orgBean = new ORGBean();
                                        orgBean.setOrg_id(groupContactList.get(i).getPERNR());
                                        orgBean.setOrg_name(groupContactList.get(i).getSNAME());
                                        orgBean.setDpt_name(groupContactList.get(i).getOU());
                                        orgBean.setExpanded(false);
                                        // Contact rows sit one level below their department and
                                        // are leaves, so tapping them opens the detail screen.
                                        orgBean.setLevel(element.getLevel() + 1);
                                        orgBean.setMhasChild(false);
                                        orgBean.setParent_id(element.getOrg_id());
                                        // A contact whose PERNR is also a CommonContactBean id is
                                        // flagged as collected.
                                        CommonContactBean commonContactBean = dbUtils.findById(CommonContactBean.class, groupContactList.get(i).getPERNR());
                                        if (commonContactBean != null) {
                                            orgBean.setCollect(true);
                                        }
                                        orgBean.setClickable(true);
                                        if (element.isExpanded()) {
                                            // Insertion indices count from the list as it was
                                            // before elementsToDel2 is removed. For example,
                                            // tapping position 2 inserts the first contact at 3
                                            // and the second at 4; removing one earlier deeper row
                                            // afterwards moves them to 2 and 3.
                                            elements1.add(position + 1 + i, orgBean);
                                        }
                                        treeViewAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
                                }
                                for (int b = 0; b < elements1.size(); b ++) {
                                    elements1.get(b).setClickable(true);
                                }
                                treeViewAdapter.notifyDataSetChanged();
                                // Only after the inserts are the old deeper rows dropped, so the
                                // indices used above stay valid.
                                if (elementsToDel2 != null) {
                                    elements1.removeAll(elementsToDel2);
                                    treeViewAdapter.notifyDataSetChanged();
                                }
                            } else { // 有网络情况 读取服务
                                // Online: the progress dialog blocks the screen until one of the
                                // callbacks dismisses it.
                                final CProgressDialog dialog = new CProgressDialog(context);
                                dialog.show();
                                final DbUtils dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
                                Log.i("xyy", "222");
                                HttpUtils http = SysUtil.getHttpUtils();
                                // A single request asks for up to 1000 contacts of the department
                                // in one page.
                                http.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("search") + "?page_num=1&curr_num=1000&value=&oucode=" + element.getOrg_id(), new RequestCallBack<String>() {
                                    @Override
                                    public void onFailure(HttpException e, String s) {
                                        e.printStackTrace();
                                        Toast.makeText(TreeViewItemClickListener.this.context, "请求数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                        // On failure the row goes back to collapsed so the user
                                        // can tap it again, and the other rows are unlocked.
                                        element1.setExpanded(false);
                                        for (int a = 0; a < elements1.size(); a ++) {
                                            elements1.get(a).setClickable(true);
                                        }
                                        if (elementsToDel2 != null) {
                                            elements1.removeAll(elementsToDel2);
                                        }
                                        treeViewAdapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onSuccess(ResponseInfo<String> response) {
                                        Log.i("xyy", "333");
                                        try {
                                            JSONObject jsonObject = JSONObject.parseObject(response.result);
                                            ArrayList<ORGBean> elementsToDel = new ArrayList<ORGBean> ();
                                            // Clears any rows that already sit under the tapped
                                            // row before the fresh contacts are inserted. The scan
                                            // starts from pos as captured at tap time.
                                            for (int i = pos + 1; i < elements1.size(); i++) {
                                                if (element1.getLevel() >= elements1.get(i).getLevel()) {
                                                    break;
                                                }
                                                elementsToDel.add(elements1.get(i));
                                            }
                                            elements1.removeAll(elementsToDel);
                                            // The server reports an empty department as total "0",
                                            // a string, so no rows are added and the row stays
                                            // marked expanded with nothing under it.
                                            if (jsonObject.getJSONObject("message").getString("total").equals("0")) {
                                                Toast.makeText(activity, "此部门没有联系人", Toast.LENGTH_SHORT).show();
                                                for (int a = 0; a < elements1.size(); a ++) {
                                                    elements1.get(a).setClickable(true);
                                                }
                                                treeViewAdapter.notifyDataSetChanged();
                                                if (elementsToDel2 != null) {
                                                    elements1.removeAll(elementsToDel2);
                                                    treeViewAdapter.notifyDataSetChanged();
                                                }
                                                dialog.dismiss();
                                            } else {
                                                JSONArray contactListDetail = jsonObject.getJSONObject("message").getJSONArray("Data");
                                                // The shared list is reused: it is cleared so that
                                                // only this reply's contacts are saved to the cache.
                                                groupContactList.clear();
                                                for (int i = 0; i < contactListDetail.size(); i++) {
                                                    JSONObject contactDetailObj = contactListDetail.getJSONObject(i);
                                                    ORGBean orgBean = new ORGBean();
                                                    orgBean.setOrg_id(contactDetailObj.getString("PERNR"));
                                                    orgBean.setOrg_name(contactDetailObj.getString("SNAME"));
                                                    orgBean.setDpt_name(contactDetailObj.getString("OU"));
                                                    orgBean.setExpanded(false);
                                                    orgBean.setLevel(element1.getLevel() + 1);
                                                    orgBean.setMhasChild(false);
                                                    orgBean.setParent_id(element1.getOrg_id());
                                                    GroupContactBean groupContactBean = new GroupContactBean();
                                                    groupContactBean.setOU(contactDetailObj.getString("OU"));
                                                    groupContactBean.setOU_CODE(contactDetailObj.getString("OU_CODE"));
                                                    groupContactBean.setPERNR(contactDetailObj.getString("PERNR"));
                                                    groupContactBean.setSNAME(contactDetailObj.getString("SNAME"));
                                                    groupContactList.add(groupContactBean);
                                                    // The collected flag is looked up by the PERNR of
                                                    // the bean just appended, which is at index i
                                                    // because the list was cleared before the loop.
                                                    CommonContactBean commonContactBean = dbUtils.findById(CommonContactBean.class, groupContactList.get(i).getPERNR());
                                                    if (commonContactBean != null) {
                                                        orgBean.setCollect(true);
                                                    }
                                                    orgBean.setClickable(true);
                                                    // If the user collapsed this row while the request
                                                    // was pending, it is no longer expanded, and the
                                                    // contacts are cached but not shown.
                                                    if (element1.isExpanded()) {
                                                        elements1.add(pos + 1 + i, orgBean);
                                                    }
                                                    treeViewAdapter.notifyDataSetChanged();
                                                }
                                                Log.i("xyy", "size1===" + groupContactList.size());

                                                DbUtils db = SysUtil.getDb("PhoneBookV4.CHDB");
                                                // The table may not exist yet on first use.
                                                // saveOrUpdateAll then writes the contacts so that
                                                // later offline expansions can read them by OU_CODE.
                                                db.createTableIfNotExist(GroupContactBean.class);
                                                db.saveOrUpdateAll(groupContactList);
                                                Log.i("xyy", "888");
                                                for (int a = 0; a < elements1.size(); a ++) {
                                                    elements1.get(a).setClickable(true);
                                                }
                                                treeViewAdapter.notifyDataSetChanged();
                                                if (elementsToDel2 != null) {
                                                    elements1.removeAll(elementsToDel2);
                                                    treeViewAdapter.notifyDataSetChanged();
                                                }
                                                dialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(activity, "请求数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                            for (int a = 0; a < elements1.size(); a ++) {
                                                elements1.get(a).setClickable(true);
                                            }
                                            if (elementsToDel2 != null) {
                                                elements1.removeAll(elementsToDel2);
                                            }
                                            // If no deeper row follows the tapped one, it is set
                                            // back to collapsed so that the next tap expands it
                                            // again. For example, when it is the last row, at + 1
                                            // equals the size.
                                            int at = elements1.indexOf(element1);
                                            if (at + 1 >= elements1.size() || elements1.get(at + 1).getLevel() <= element1.getLevel()) {
                                                element1.setExpanded(false);
                                            }
                                            treeViewAdapter.notifyDataSetChanged();
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        } else {
                            // Each child department is inserted directly after the tapped row at
                            // level + 1. mhasChild is set to true, so a later tap expands it
                            // rather than opening the detail screen.
                            for (int i = 0; i < size; i ++) {
                                list.get(i).setExpanded(false);
                                list.get(i).setLevel(element.getLevel() + 1);
                                list.get(i).setMhasChild(true);
                                list.get(i).setCollect(false);
                                list.get(i).setClickable(true);
                                elements1.add(position + 1 + i, list.get(i));
                            }
                            // Nothing was locked in this path; resetting every row to clickable
                            // keeps the list consistent with the other exits.
                            for (int a = 0; a < elements1.size(); a ++) {
                                elements1.get(a).setClickable(true);
                            }
                            treeViewAdapter.notifyDataSetChanged();
                            if (elementsToDel2 != null) {
                                elements1.removeAll(elementsToDel2);
                                treeViewAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                        for (int a = 0; a < elements1.size(); a ++) {
                            elements1.get(a).setClickable(true);
                        }
                        treeViewAdapter.notifyDataSetChanged();
                    }
                    // Refreshes the list after either branch, including the online one whose
                    // changes arrive later through the callbacks.
                    treeViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
