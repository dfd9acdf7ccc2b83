/*
 * Edits a task note. An incoming "note" extra fills the field, save returns the trimmed text with
 * RESULT_OK, and back closes the screen without a result.
 */
package com.syvovio.camp.product.task.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 功能描述: 设置任务备注，保存时以 "note" 返回
 */
public class TaskNoteSettingActivity extends BaseActivity {

    @ViewInject(R.id.rw_new_back)
    private ImageView iv_back;
    @ViewInject(R.id.rw_note_et)
    private EditText et_note;
    @ViewInject(R.id.rw_note_save)
    private TextView tv_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rw_note_layout);
        // 已写的备注带进来继续编辑
        String note = getIntent().getStringExtra("note");
        if (note != null) {
            et_note.setText(note);
            // Puts the cursor after the last character so that typing continues the existing note.
            et_note.setSelection(note.length());
        }
        // Closes without calling setResult, so the caller gets RESULT_CANCELED and no data.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Trimmed, so a note of only spaces comes back as an empty string.
                intent.putExtra("note", et_note.getText().toString().trim());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
