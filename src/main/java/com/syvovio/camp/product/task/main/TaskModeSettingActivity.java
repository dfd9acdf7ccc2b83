/*
 * Lets the user pick a task mode from a two-row list and returns it to the calling screen. Mode 1
 * is returned at once with RESULT_OK; the subtask mode (3) first opens SubTaskListActivity, and
 * only when that screen comes back with result code 2 is its data forwarded with mode 3 and the
 * mode name. The incoming "mode" extra decides which row starts checked.
 */
package com.syvovio.camp.product.task.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.product.task.adapter.ModeAdapter;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskModeSettingActivity extends BaseActivity{

    @ViewInject(R.id.rw_new_back)
    private ImageView iv_back;
    @ViewInject(R.id.rw_choose_mode)
    private ListView lv_choose_mode;
    /**
     * Rows as maps with title, mode and info keys; mode is stored as a string and parsed back into
     * an int on click.
     */
    private List<Map<String, String>> mData = new ArrayList<Map<String,String>>();
    /* 任务模式 */
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rw_mode_layout);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }


        });
        initData();
        initModeView();
    }

    private void initData() {
        Map<String,String> map = new HashMap<String, String>();
        map.put("title", "单任务模式");
        map.put("mode", String.valueOf(1));
        map.put("info", "单任务可以选择一个或多个执行人");
        mData.add(map);

        Map<String,String> map1 = new HashMap<String, String>();
        map1.put("title", "子任务模式");
        // Mode codes are 1 and 3 while row positions are 0 and 1, so the second row's position and
        // mode differ.
        map1.put("mode", String.valueOf(3));
        map1.put("info", "在单任务中可以添加子任务，选择不同执行人");
        mData.add(map1);
    }

    /**
     * 初始化默认的任务模式
     */
    private void initModeView() {
        ModeAdapter adapter = new ModeAdapter(TaskModeSettingActivity.this, mData);
        lv_choose_mode.setAdapter(adapter);
        // A missing extra defaults to 1 and checks the first row; any other value, 3 included,
        // checks the second.
        this.mode = getIntent().getIntExtra("mode",1);
        if (mode == 1) {
            lv_choose_mode.setItemChecked(0, true);
        } else {
            lv_choose_mode.setItemChecked(1, true);
        }
        lv_choose_mode.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The mode comes from the clicked row's map, not from the position, so position 1
                // yields 3.
                mode = Integer.parseInt(mData.get(position).get("mode"));
                Intent intent = new Intent();
                if (mode == 1) {
                    intent.putExtra("mode", mode);
                    intent.putExtra("modeName",mData.get(position).get("title"));
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                } else {
                    // Opens the subtask screen with request code 1; onActivityResult below
                    // switches only on the result code.
                    intent.setClass(TaskModeSettingActivity.this, SubTaskListActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 2 completes the choice; any other code, such as RESULT_CANCELED from a
        // back press, leaves this screen open for another pick.
        switch (resultCode) {
            case 2:
                LogUtils.d("Lena 1111---->"+data.getSerializableExtra("subTaskList"));
                // The child's Intent is reused so its subTaskList extra reaches the caller along
                // with mode and name.
                data.putExtra("mode", 3);
                data.putExtra("modeName", "子任务模式");
                setResult(Activity.RESULT_OK,data);
                finish();
                break;

            default:
                break;
        }
    }
}
