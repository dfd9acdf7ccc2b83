/*
 * Edits the list of subtasks passed in the subTaskList extra and returns it to the caller. New
 * subtasks come back from NewSubTaskActivity under request code 0 and are appended. Tapping a row
 * opens the same screen under code 1, and its result replaces the row at the remembered index.
 * Swiping a row reveals a delete action. Save returns the list with result code 0x02; going back
 * returns 0x01, and asks for confirmation unless the list started empty and is still empty. The
 * list view is hidden whenever the list has no items.
 */
package com.syvovio.camp.product.task.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.product.task.adapter.SwipeAdapter;
import com.syvovio.camp.product.task.bean.SubTaskDetailBean;
import com.syvovio.camp.product.task.utils.TaskDialogFactory;
import com.syvovio.camp.product.task.view.SwipeListView;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * 子任务列表界面
 */
public class SubTaskListActivity extends BaseActivity {

    @ViewInject(R.id.rw_new_back)
    private ImageView iv_back;
    @ViewInject(R.id.rw_new)
    private TextView tv_new;
    @ViewInject(R.id.listview)
    private SwipeListView lv_sub_task_list;
    @ViewInject(R.id.save)
    private TextView tv_save;

    /**
     * The same list object is given to the adapter, so every change here is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<SubTaskDetailBean> listData;
    /**
     * Recorded once, before any edits, for goBack's decision.
     */
    private boolean startedEmpty;
    private SwipeAdapter adapter;
    /**
     * Position of the row being edited; onActivityResult code 1 writes the returned subtask back
     * at this index.
     */
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rw_activity_new_sub_list);
        initView();
    }

    private void initView() {
        // 绑定事件监听器；
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        tv_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(SubTaskListActivity.this, NewSubTaskActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // 获取数据，设置适配器；
        listData = (ArrayList<SubTaskDetailBean>) getIntent().getSerializableExtra("subTaskList");
        // A missing extra becomes an empty list, so later code never sees null.
        if (null == listData)
            listData = new ArrayList<SubTaskDetailBean>();
        startedEmpty = listData.isEmpty();
        // The adapter is sized with the list's right-view width so the swipe-revealed delete area
        // matches it.
        adapter = new SwipeAdapter(this, listData, lv_sub_task_list.getRightViewWidth());
        lv_sub_task_list.setAdapter(adapter);

        // 绑定事件监听器；
        lv_sub_task_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.d("onItemClick--->" + position);
                index = position;
                Intent intent = new Intent();
                intent.putExtra("subTask", listData.get(position));
                intent.setClass(SubTaskListActivity.this, NewSubTaskActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        adapter.setOnRightItemClickListener(new SwipeAdapter.onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                // After removing, the revealed delete area is hidden and the list view is hidden
                // once no rows remain.
                listData.remove(position);
                adapter.notifyDataSetChanged();
                lv_sub_task_list.hiddenRight();

                if (listData.isEmpty()) {
                    lv_sub_task_list.setVisibility(View.GONE);
                }
            }
        });

        if (listData.isEmpty()) {
            lv_sub_task_list.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    SubTaskDetailBean subTask0 = (SubTaskDetailBean)data.getSerializableExtra("subTask");
                    // A result without a subtask is ignored; otherwise the list is shown again in
                    // case deletions had hidden it.
                    if (null != subTask0) {
                        listData.add(subTask0);
                        adapter.notifyDataSetChanged();
                        lv_sub_task_list.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    SubTaskDetailBean subTask1 = (SubTaskDetailBean)data.getSerializableExtra("subTask");
                    if (null != subTask1) {
                        listData.set(index, subTask1);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Result 0x01 means leaving without saving. A list that started empty and is still empty
     * has nothing to lose, so no confirmation is asked.
     */
    private void goBack() {
        // For example, a list that arrived with two items and had both deleted still asks for
        // confirmation, because startedEmpty is false.
        if (null == listData || (startedEmpty && listData.size() == 0)) {
            Intent intent = new Intent();
            setResult(0x01, intent);
            finish();
            return;
        }
        // 点击返回按钮，给出确认消息对话框；
        TaskDialogFactory.OnDialogBtnClickListener okListener = new TaskDialogFactory.OnDialogBtnClickListener() {
            @Override
            public void handle() {
                Intent intent = new Intent();
                setResult(0x01, intent);
                finish();
            }
        };
        TaskDialogFactory.OnDialogBtnClickListener cancelListener = new TaskDialogFactory.OnDialogBtnClickListener() {
            @Override
            public void handle() {
                // Cancel only closes the dialog; the activity stays open with its edits.
                TaskDialogFactory.getInstance().dismissDialog();
            }
        };
        TaskDialogFactory.getInstance().dialogWithOkCancel(this, "确定不保存数据吗？", okListener, cancelListener);
    }

    private void save() {
        Intent intent = new Intent();
        // The whole list is returned, edited or not, with code 0x02 marking a save.
        intent.putExtra("subTaskList", listData);
        setResult(0x02, intent);
        finish();
    }
}
