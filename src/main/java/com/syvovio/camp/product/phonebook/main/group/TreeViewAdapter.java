/*
 * Renders a flat list of ORGBean rows as an indented organisation tree. Nodes with children show
 * an expand icon, and leaf rows show an avatar, a name and a favourite checkbox. Each bind queries
 * the local database for the node's child count to choose its icon. A checkbox click sends an
 * asynchronous add or cancel request. pendingCollect keeps that row disabled through view
 * recycling until finishCollect runs from the callback. On success the local CommonContactBean
 * table is updated and an "UPDATE_COMMON_CONTACT_DATA" broadcast is sent.
 */
package com.syvovio.camp.product.phonebook.main.group;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.phonebook.bean.CommonContactBean;
import com.syvovio.camp.product.phonebook.bean.ORGBean;
import com.syvovio.camp.product.phonebook.util.SizeUtil;
import com.syvovio.camp.product.phonebook.util.ToolUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class TreeViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Indent step in dp, set to 15 in the constructor and multiplied by the row's level when
     * padding is applied.
     */
    private int indentionBase;
    /**
     * The list the adapter displays; getElements hands out this same list, so callers that change
     * it must call notifyDataSetChanged.
     */
    private ArrayList<ORGBean> elements;
    private LayoutInflater inflater;
    /**
     * Shared by every row. A click loads the clicked contact's stored favourite into it, and an
     * add success replaces it, so callbacks copy it instead of reading it later.
     */
    private CommonContactBean commonContact;
    /**
     * Assigned on each favourite click and then used inside that click's callbacks.
     */
    private DbUtils dbUtils;
    /**
     * Read once at construction and substituted into the collect URLs, so a later user change is
     * not picked up by this adapter.
     */
    private String userID;
    /**
     * Rows whose add or cancel request is still in flight; getView disables their checkbox while
     * they are listed here.
     */
    private final List<ORGBean> pendingCollect = new ArrayList<ORGBean>();


    /**
     * Row backgrounds by tree level: levels 0 to 3 each have their own, and any deeper level
     * reuses the last entry.
     */
    private int[] drawables = {R.drawable.pb_list_item_bg, R.drawable.pb_list_item_bg1,
            R.drawable.pb_list_item_bg2, R.drawable.pb_list_item_bg3, R.drawable.pb_list_item_bg4};
    /**
     * When true, leaf contacts get 45 extra pixels of left padding on top of the level indent.
     */
    private Boolean tag;//为true时联系人额外缩进

    public TreeViewAdapter(Context context, ArrayList<ORGBean> elements, LayoutInflater inflater, Boolean tag) {
        this.context = context;
        this.elements = elements;
        this.inflater = inflater;

        this.tag = tag;

        this.indentionBase = 15;
        this.userID = SysUtil.getSp(context).getString("USER_ID", "");
    }

    public ArrayList<ORGBean> getElements() {
        return elements;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Inflates and caches child views only for a new row; recycled rows reuse the holder
        // stored in the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.pb_group_contact_list_item, null);
            holder.rl_circleImage_n = (RelativeLayout) convertView.findViewById(R.id.rl_circleImage_n);
            holder.tv_group_listitem = (TextView) convertView.findViewById(R.id.tv_group_listitem);
            holder.iv_group_listitem = (ImageView) convertView.findViewById(R.id.iv_group_listitem);
            holder.iv_group_listitem_tri = (ImageView) convertView.findViewById(R.id.iv_group_listitem_tri);

            holder.rl_circleImage_y = (RelativeLayout) convertView.findViewById(R.id.rl_circleImage_y);
            holder.rl_circleImage = (RelativeLayout) convertView.findViewById(R.id.rl_circleImage);
            holder.circleImage = (CircleImage) convertView.findViewById(R.id.circleImage);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.cb_collect = (CheckBox) convertView.findViewById(R.id.cb_collect);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ORGBean element = elements.get(position);
        final int level = element.getLevel();
        // Picks the background by level, for example level 2 uses drawables[2] and level 6 falls
        // to drawables[4].
        if (level == 0) {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(
                    drawables[0]));
        } else if (level == 1) {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(
                    drawables[1]));
        } else if (level == 2) {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(
                    drawables[2]));
        } else if (level == 3) {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(
                    drawables[3]));
        } else {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(
                    drawables[4]));
        }


        // Runs one query per bind for rows whose parent_id equals this element's org_id; any
        // exception is swallowed and leaves the list null.
        List<ORGBean> children = null;//通过父来查找获取子节点的数量
        try {
            DbUtils db = SysUtil.getDb("PhoneBookV4.CHDB");
            children = db.findAll(Selector.from(ORGBean.class).where("parent_id", "=", element.getOrg_id()));
        } catch (Exception e) {
        }
        // A null result from a failed query counts as zero children, so the row is drawn as an
        // empty node.
        final int count = children == null ? 0 : children.size();
        // Final copy of the holder so the click listener and its callbacks can reach this row's
        // views.
        final ViewHolder finalHolder = holder;

        // A collapsed node with zero children in the database shows the closed triangle, and one
        // with children shows the expand icon. The text is indented by (level + 1) indent units,
        // so a level-2 node gets three units. Top, right and bottom padding are taken from the
        // icon view.
        if (element.isMhasChild() && (!element.isExpanded())) {
            if (count == 0) {//该节点没有子节点了
                holder.tv_group_listitem.setPadding(
                        (SizeUtil.dipTopx(context, indentionBase) * (level + 1)), holder.iv_group_listitem.getPaddingTop(), holder.iv_group_listitem.getPaddingRight(),
                        holder.iv_group_listitem.getPaddingBottom());
                holder.tv_group_listitem.setText(element.getOrg_name());
                holder.rl_circleImage_n.setVisibility(View.VISIBLE);
                holder.rl_circleImage_y.setVisibility(View.GONE);
                holder.iv_group_listitem.setVisibility(View.GONE);
                holder.iv_group_listitem_tri.setVisibility(View.VISIBLE);
                holder.iv_group_listitem_tri
                        .setImageResource(R.drawable.pb_icon_close_triangle);
            } else {//该节点有子节点
                holder.tv_group_listitem.setPadding(
                        (SizeUtil.dipTopx(context, indentionBase) * (level + 1)), holder.iv_group_listitem.getPaddingTop(), holder.iv_group_listitem.getPaddingRight(),
                        holder.iv_group_listitem.getPaddingBottom());
                holder.tv_group_listitem.setText(element.getOrg_name());
                holder.rl_circleImage_n.setVisibility(View.VISIBLE);
                holder.rl_circleImage_y.setVisibility(View.GONE);
                holder.iv_group_listitem.setVisibility(View.VISIBLE);
                holder.iv_group_listitem_tri.setVisibility(View.GONE);
                holder.iv_group_listitem.setImageResource(R.drawable.pb_icon_expand_small_n);
            }
        } else if (element.isMhasChild() && (element.isExpanded())) {
            if (count == 0) {
                holder.tv_group_listitem.setPadding(
                        (SizeUtil.dipTopx(context, indentionBase) * (level + 1)), holder.iv_group_listitem.getPaddingTop(), holder.iv_group_listitem.getPaddingRight(),
                        holder.iv_group_listitem.getPaddingBottom());
                holder.tv_group_listitem.setText(element.getOrg_name());
                holder.rl_circleImage_n.setVisibility(View.VISIBLE);
                holder.rl_circleImage_y.setVisibility(View.GONE);
                holder.iv_group_listitem.setVisibility(View.GONE);
                holder.iv_group_listitem_tri.setVisibility(View.VISIBLE);
                holder.iv_group_listitem_tri
                        .setImageResource(R.drawable.pb_icon_open_triangle);
            } else {
                holder.tv_group_listitem.setPadding(
                        (SizeUtil.dipTopx(context, indentionBase) * (level + 1)), holder.iv_group_listitem.getPaddingTop(), holder.iv_group_listitem.getPaddingRight(),
                        holder.iv_group_listitem.getPaddingBottom());
                holder.tv_group_listitem.setText(element.getOrg_name());
                holder.rl_circleImage_n.setVisibility(View.VISIBLE);
                holder.rl_circleImage_y.setVisibility(View.GONE);
                holder.iv_group_listitem.setVisibility(View.VISIBLE);
                holder.iv_group_listitem_tri.setVisibility(View.GONE);
                holder.iv_group_listitem.setImageResource(R.drawable.pb_icon_expand_small_p);
            }
        } else if (!element.isMhasChild()) {
            holder.rl_circleImage_n.setVisibility(View.GONE);
            holder.rl_circleImage_y.setVisibility(View.VISIBLE);

           UserUtil.displaySSOUserIcon(holder.circleImage, element.getOrg_id(), element.getOrg_name());
            if (tag) {//额外缩进
                // Indent is level units plus a raw 45 pixels; for example level 2 gives two units
                // plus 45.
                holder.rl_circleImage.setPadding(
                        (SizeUtil.dipTopx(context, indentionBase) * level + 45), holder.iv_group_listitem.getPaddingTop(), holder.iv_group_listitem.getPaddingRight(),
                        holder.iv_group_listitem.getPaddingBottom());

            } else {
                holder.rl_circleImage.setPadding(
                        (SizeUtil.dipTopx(context, indentionBase) * level), holder.iv_group_listitem.getPaddingTop(), holder.iv_group_listitem.getPaddingRight(),
                        holder.iv_group_listitem.getPaddingBottom());
            }
            holder.tv_name.setText(element.getOrg_name());
            // The checkbox mirrors the element's favourite flag. Its tag records which element it
            // shows, so finishCollect can tell whether a recycled view still belongs to that
            // element.
            holder.cb_collect.setChecked(element.isCollect());
            holder.cb_collect.setTag(element);
            // Keeps the box disabled after recycling while this element's request is pending.
            holder.cb_collect.setEnabled(!pendingCollect.contains(element));
            // A new listener is set on every bind, replacing the one left from whichever element
            // the view showed before.
            holder.cb_collect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocks repeated clicks until the request's callback runs finishCollect.
                    finalHolder.cb_collect.setEnabled(false);
                    finalHolder.cb_collect.setClickable(false);

                    // With no connection nothing is sent; the box is re-enabled and a network
                    // error toast is shown.
                    if (!NetWorkUtil.isConnect(context)) {
                        finalHolder.cb_collect.setEnabled(true);
                        finalHolder.cb_collect.setClickable(true);
                        Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
                    } else {
                        // Marked pending before sending, so a rebind caused by
                        // notifyDataSetChanged keeps the box disabled.
                        pendingCollect.add(element);
                        try {
                            dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
                            // The local favourite row is looked up before the request so it can be
                            // deleted on cancel. commonContact is an adapter field shared by all
                            // rows, so the cancel callback uses a copy taken at this click.
                            commonContact = dbUtils.findById(CommonContactBean.class, element.getOrg_id());
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // If the lookup threw, this copy keeps whatever the shared field held
                        // before, which may be another row's contact or null.
                        final CommonContactBean clickedContact = commonContact;
                        // The element's current flag picks the request: an existing favourite is
                        // cancelled, otherwise one is added.
                        if (element.isCollect()) {
                            // Fills the {openId} and {collectionId} placeholders of the configured
                            // cancel URL with the user id and the contact's org_id.
                            String cancelcolect_url = SysUtil.getUrl("cancel_collect")
                                    .replace("{openId}", userID).replace("{collectionId}",element.getOrg_id());
                            HttpUtils httpUtils = SysUtil.getHttpUtils();

                            RequestParams requestParams = new RequestParams();
                            // The cancel request carries only the JSON content-type header and no
                            // body.
                            requestParams.addHeader("Content-Type","application/json");
                            httpUtils.send(HttpRequest.HttpMethod.POST, cancelcolect_url, requestParams,
                                    new RequestCallBack<String>() {
                                        @Override
                                        public void onFailure(HttpException e, String s) {
                                            e.printStackTrace();
                                            LogUtils.i("code："+e.getExceptionCode()+",异常信息："+s);
                                            Toast.makeText(context, "取消收藏失败!", Toast.LENGTH_SHORT).show();
                                            finishCollect(finalHolder, element, true);
                                        }

                                        @Override
                                        public void onSuccess(ResponseInfo<String> responseInfo) {

                                            finishCollect(finalHolder, element, false);
                                            Toast.makeText(context, "取消收藏成功!", Toast.LENGTH_SHORT).show();
                                            element.setCollect(false);
                                            Log.i("tag", finalHolder.tv_name.getText().toString() + ":" + element.isCollect());
                                            //通知联系人收藏更改
                                            Intent intent = new Intent();
                                            intent.setAction("UPDATE_COMMON_CONTACT_DATA");
                                            try {
                                                if (clickedContact != null) {
                                                    dbUtils.delete(clickedContact);
                                                }
                                                context.sendBroadcast(intent);
                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                        } else {
                            // The add URL takes only the user id; the contact is identified in the
                            // JSON body.
                            String addcolect_url = SysUtil.getUrl("add_collect")
                                    .replace("{openId}", userID);
                            HttpUtils httpUtils = SysUtil.getHttpUtils();
                            // The body carries the contact's org_id, name and department name
                            // under collectionId, collectionName and collectionDpartment.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("collectionId", element.getOrg_id());
                            jsonObject.put("collectionName", element.getOrg_name());
                            jsonObject.put("collectionDpartment", element.getDpt_name());
                            RequestParams requestParams = ToolUtils.getLoginJsonParams(jsonObject.toString());
                            httpUtils.send(HttpRequest.HttpMethod.POST, addcolect_url, requestParams,
                                    new RequestCallBack<String>() {
                                        @Override
                                        public void onFailure(HttpException e, String s) {
                                            e.printStackTrace();
                                            String message = "收藏失败！请稍后再试";
                                            try {
                                                JSONObject repose = JSONObject.parseObject(s);
                                                message = repose.getString("info");
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            } finally {
                                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                                finishCollect(finalHolder, element, false);

                                            }
                                        }

                                        @Override
                                        public void onSuccess(ResponseInfo<String> responseInfo) {
                                            finishCollect(finalHolder, element, true);
                                            Toast.makeText(context, "收藏成功!", Toast.LENGTH_SHORT).show();
                                            element.setCollect(true);
                                            Log.i("tag", finalHolder.tv_name.getText().toString() + ":" + element.isCollect());
                                            //通知联系人收藏更改
                                            Intent intent = new Intent();
                                            intent.setAction("UPDATE_COMMON_CONTACT_DATA");
                                            commonContact = new CommonContactBean();
                                            commonContact.setCollectionId(element.getOrg_id());
                                            commonContact.setCollectionName(element.getOrg_name());
                                            commonContact.setCollectionDpartment(element.getDpt_name());
                                            try {
                                                dbUtils.createTableIfNotExist(CommonContactBean.class);
                                                dbUtils.save(commonContact);
                                                context.sendBroadcast(intent);
                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }
                    // Runs right after the request is queued, before any callback, so rows rebind
                    // from each element's current flag with the clicked row disabled.
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    /**
     * Always removes the element from the pending list. It only updates the checkbox when the
     * holder still shows the same element instance; otherwise the next bind reads the element's
     * updated flag.
     */
    private void finishCollect(ViewHolder holder, ORGBean element, boolean checked) {
        pendingCollect.remove(element);
        if (holder.cb_collect.getTag() == element) {
            holder.cb_collect.setChecked(checked);
            holder.cb_collect.setEnabled(true);
            holder.cb_collect.setClickable(true);
        }
    }

    /**
     * Caches a row's child views so recycled rows skip repeated findViewById lookups.
     */
    static class ViewHolder {
        TextView tv_group_listitem;
        ImageView iv_group_listitem;
        ImageView iv_group_listitem_tri;
        RelativeLayout rl_circleImage;
        RelativeLayout rl_circleImage_n;
        RelativeLayout rl_circleImage_y;
        CircleImage circleImage;
        TextView tv_name;
        CheckBox cb_collect;
    }
}
