/*
 * Shows a task's chosen members as avatar-and-name items in a CustomLinearLayout. The member items
 * sit ahead of an add item, which is the layout's last child, and the user can remove them.
 * Tapping the add item opens AddMemberActivity for a result, passing the current selection.
 * addMembersView then rebuilds the items from the returned array and inserts a shared delete item
 * just before the add item. Tapping the delete item enters delete mode, where each member shows a
 * small mark whose tag is its index in both the layout and the JSON array, so the two must stay in
 * step.
 */
package com.syvovio.camp.product.task.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.product.meeting.utils.ToolUtils;
import com.syvovio.camp.product.phonebook.main.label.AddMemberActivity;
import com.lidroid.xutils.util.LogUtils;

/**
 * 添加执行人控件
 */
public class CustomAddMemberView {
    private View iv_del_part = null;
    /**
     * While true, taps on the add item do nothing; toDeleteMode sets it, and exitDeleteMode or
     * deleting the last member clears it.
     */
    private boolean isDeleteMode = false; //是否处于删除状态
    private Activity ctx;
    /**
     * Picks the flag extra sent to AddMemberActivity: 1 sends true, 3 sends false, and any other
     * value sends no flag.
     */
    private int mode=1;
    /**
     * 任务参与人 打包数据
     */
    private JSONArray jsonarray;

    private CustomLinearLayout ctmLayout;
    private CircleImage add_executor_btn;

    public CustomAddMemberView(Activity context, CustomLinearLayout layout, JSONArray jsonarray){
        ctx = context;
        ctmLayout = layout;
        this.jsonarray = jsonarray;
        init();
    }

    private void init(){
        // Measures one inflated item with unconstrained specs, so its natural height becomes the
        // cap on each child's height in the layout.
        View v = LayoutInflater.from(ctx).inflate(R.layout.hy_member_item, null);
        v.measure(0, 0);
        ctmLayout.setMaxHeight(v.getMeasuredHeight());
        // The column gap is zero and the row gap is 40 dp converted to pixels.
        ctmLayout.setDividerLine(0, ToolUtils.dp2px(ctx.getApplicationContext(), 40));//设置行间距

        // This lookup runs before any member item is added; member items reuse the same id, so a
        // later lookup could match one of them instead.
        add_executor_btn = (CircleImage) ctmLayout.findViewById(R.id.circleImage);
        add_executor_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isDeleteMode) {
                    LogUtils.d("start size-->" + jsonarray.size()+mode);
                    Intent it = new Intent().setClass(ctx, AddMemberActivity.class);
                    it.putExtra("jsonarray", jsonarray.toString());
                	if(mode == 1){
                		it.putExtra("flag", true);
                	}else if(mode == 3){
                		it.putExtra("flag", false);
                	}
                    // The result is delivered to the host activity's onActivityResult with request
                    // code 4.
                    ctx.startActivityForResult(it, 4);
                }
            }
        });
    }

    /**
     * 展示添加进来的执行人
     * @param members
     */
    public void addMembersView(JSONArray members){
        // Removes every child except the last one, the add item; the delete item goes too and is
        // re-added by addDelPrtBtn.
        ctmLayout.removeViews(0, ctmLayout.getChildCount()-1);//重置

        // Keeps a reference to the passed array, so later deletions remove entries from that same
        // array object.
        jsonarray = members;
        // With an empty list only the add item remains and no delete item is shown.
        if(members.size()==0)
            return;

        for(int i = 0; i<members.size(); i++){
            JSONObject jo = members.getJSONObject(i);
            // Each entry needs name and id keys; a missing key makes get return null and toString
            // throw.
            String name = jo.get("name").toString();
            String id = jo.get("id").toString();
            View tv = LayoutInflater.from(ctx).inflate(R.layout.hy_member_item, null);
            TextView tv_name = (TextView) tv.findViewById(R.id.tv_name);
            CircleImage circleImage = (CircleImage) tv.findViewById(R.id.circleImage);
            tv_name.setText(name);
            UserUtil.displaySSOUserIcon(ctx,circleImage,id,name);
            // Inserting before the last child keeps the add item at the end; the guard only
            // matters for an empty layout, where it gives index 0.
            ctmLayout.addView(tv, (ctmLayout.getChildCount()-1)>=0?(ctmLayout.getChildCount()-1):0);
        }
        addDelPrtBtn();//添加删除按钮
    }

    /**
     * 生成删除部分按钮
     */
    private void addDelPrtBtn(){
        // The delete item is built once and reused; removeViews in addMembersView detaches it, so
        // it can be added again.
        if(iv_del_part == null) {
            iv_del_part = LayoutInflater.from(ctx).inflate(R.layout.hy_member_item, null);
            iv_del_part.setClickable(true);
            TextView tv_name = (TextView) iv_del_part.findViewById(R.id.tv_name);
            CircleImage circleImage = (CircleImage) iv_del_part.findViewById(R.id.circleImage);
            tv_name.setText("");
            circleImage.setImageResource(R.drawable.hy_icon_del_member);
            circleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toDeleteMode();
                }
            });
        }
        // Added only when at least one member precedes the add item, and it lands just before the
        // add item.
        if(ctmLayout.getChildCount()>1)
            ctmLayout.addView(iv_del_part, ctmLayout.getChildCount()-1);

    }

    /**
     * 进入编辑状态 - 删除
     */
    public void toDeleteMode(){
        isDeleteMode = true;
        // iv_del_part is dereferenced without a check, so this needs addMembersView to have run
        // with at least one member.
        iv_del_part.setEnabled(false);
        add_executor_btn.setEnabled(false);
        // Members occupy indices 0 to childCount-3, so this bound leaves out the delete item and
        // the add item.
        int last_pos = ctmLayout.getChildCount()-2;
        for(int i=0;i<last_pos;i++){
            View del = ctmLayout.getChildAt(i).findViewById(R.id.del_small);
            del.setVisibility(View.VISIBLE);
            del.setTag(i);
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: members A, B and C have tags 0, 1 and 2; tapping B's mark removes
                    // child 1 and array entry 1, then updateTag gives C tag 1.
                    int pos = Integer.parseInt(v.getTag().toString());//position
                    ctmLayout.removeViewAt(pos);
                    jsonarray.remove(pos);
                    // Two children left means only the delete and add items remain, so the delete
                    // item at index 0 is removed and delete mode ends.
                    if(ctmLayout.getChildCount()==2){
                        ctmLayout.removeViewAt(0);
                        add_executor_btn.setEnabled(true);
                        isDeleteMode = false;
                    }
                    updateTag();
                }
            });
        }
    }

    /**
     * Renumbers the remaining members' delete marks from 0 by position; without this, a tag past
     * the deleted index would remove the wrong child and entry.
     */
    private void updateTag(){
        int count = jsonarray.size();
        for(int i=0;i<count;i++){
            View del = ctmLayout.getChildAt(i).findViewById(R.id.del_small);
            del.setTag(i);
        }
    }

    /**
     * 退出编辑模式
     */
    public void exitDeleteMode(){
        if(isDeleteMode){
            // Uses the same member range as toDeleteMode.
            int last_pos = ctmLayout.getChildCount()-2;
            for(int i=0;i<last_pos;i++){
                View del = ctmLayout.getChildAt(i).findViewById(R.id.del_small);
                del.setVisibility(View.GONE);
            }

            if(iv_del_part != null)
                iv_del_part.setEnabled(true);
            if(add_executor_btn!=null)
                add_executor_btn.setEnabled(true);

            isDeleteMode = false;
        }
    }
    /**
     * Changes only the flag; mark visibility and button states stay as they are.
     */
    public void setIsDeleteMode(boolean b){
        isDeleteMode = b;
    }

    public boolean getIsDeleteMode(){
        return isDeleteMode;
    }
    public void setMode(int mode){
    	this.mode = mode;
    }
    public int getMode(){
    	return this.mode;
    }
}
