/*
 * Hosts the message-board fragment declared in the layout for one task, tinting the title bar by
 * the task level passed in the intent. The fragment gets the task id on every resume. Leaving by
 * the back button or the system back key always returns the latest two messages to the caller as
 * "msg_latest" with RESULT_OK.
 */
package com.syvovio.camp.product.task.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvovio.camp.R;
import com.syvovio.camp.product.task.fragment.TaskMsgBoardFragment;
import com.syvovio.camp.product.task.utils.Cst;

@SuppressLint("NewApi")
public class MsgBoardActivity extends Activity implements View.OnClickListener {

    private TaskMsgBoardFragment msgFragment;
    private String taskId;
    private int taskLevel;
    private RelativeLayout titleRlayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rw_message_board);
        if (getIntent().getStringExtra("task_id") != null) {
            taskId = getIntent().getStringExtra("task_id");
        }
        // A level of -1 means none was passed, and the layout's own title background is kept.
        taskLevel = getIntent().getIntExtra("task_level", -1);
        init();
    }

    private void init() {
        titleRlayout = (RelativeLayout) findViewById(R.id.rw_message_board_title);
        if (taskLevel != -1) {
             titleRlayout.setBackgroundResource(Cst.getTaskLevelColor(taskLevel));
        }
        findViewById(R.id.rw_message_board_back).setOnClickListener(this);
        msgFragment = (TaskMsgBoardFragment) getFragmentManager()
                .findFragmentById(R.id.rw_message_board_fragment);
        msgFragment.setIsExpand();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here rather than in onCreate so the fragment receives the id again each time the
        // activity returns to the foreground; msgFragment is already found by init() at this
        // point.
        msgFragment.setTaskId(taskId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rw_message_board_back:
                finishActivity();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        // 传最后两条留言数据
        Intent intent = new Intent();
        intent.putExtra("msg_latest", msgFragment.getLatestTwoMsg());
        setResult(RESULT_OK, intent);
        finish();
    }
}
