/*
 * Shows the JPEG and PNG images found in the media store in a selectable grid and returns the
 * chosen paths to the caller. onCreate reads the optional maxNum limit, wires the OK button and
 * starts a background scan; the handler builds the GridImageAdapter on the main thread once
 * scanning finishes. Leaving by OK or Back returns RESULT_OK with the selected paths under
 * PATH_LIST.
 */
package com.syvovio.chmobile.intf.io;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class PictureChooserActivity extends Activity {

    /**
     * Filled by the scan thread and read only after FINISH_SCAN is handled, so the adapter is
     * built from the finished list.
     */
    private List<String> list = new ArrayList<String>();
    private GridView gridView = null;
    private Button btnOk = null;
    private GridImageAdapter adapter = null;
    private ProgressDialog progressDialog = null;
    private int maxNum = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which the adapter treats as no selection limit.
        maxNum = getIntent().getIntExtra("maxNum", 0);
        setContentView(getResources().getIdentifier("chjssdk_activity_choose_picture", "layout", getPackageName()));
        gridView = (GridView) findViewById(getResources().getIdentifier("picture_grid", "id", getPackageName()));
        btnOk = (Button) findViewById(getResources().getIdentifier("btn_ok", "id", getPackageName()));
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // OK reuses the back path so both ways out return the same result.
                onBackPressed();
            }
        });
        scanImages();
    }

    /**
     * 初始化，扫描手机中的图片，添加到list中
     */
    private void scanImages() {
        progressDialog = ProgressDialog.show(this, null, "正在加载...");
        new Thread(new Runnable() {

            @Override
            public void run() {
                // 显示所有图片
                scanForList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // External images are added before internal ones, each group in its own query's
                // order.
                scanForList(MediaStore.Images.Media.INTERNAL_CONTENT_URI);

                handler.sendEmptyMessage(FINISH_SCAN);
            }
        }).start();
    }

    private static final int FINISH_SCAN = 1;
    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch
     * views and dismiss the dialog.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FINISH_SCAN:
                    progressDialog.dismiss();
                    // With no images no adapter is set and the grid stays empty.
                    if (!list.isEmpty()) {
                        adapter = new GridImageAdapter(getApplicationContext(), list, gridView, maxNum);
                        gridView.setAdapter(adapter);

                    }
                    break;
            }

        }
    };

    /**
     * @param imgUri 主要目的：实现扫描图片并且按照修改时间排序
     */
    private void scanForList(Uri imgUri) {
        ContentResolver mContentResolver = getContentResolver();
        // Selects rows whose MIME type is image/jpeg or image/png, sorted by DATE_MODIFIED
        // ascending since no direction is given; the DATA column supplies the file path.
        Cursor cursor = mContentResolver.query(imgUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?", new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);
        String path = null;
        while (cursor.moveToNext()) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            list.add(path);
        }
        cursor.close();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // 没有扫描到图片时adapter未创建，返回空列表
        intent.putStringArrayListExtra("PATH_LIST", adapter != null ? adapter.getSelectItems() : new ArrayList<String>());
        // RESULT_OK is set on every exit, even when nothing is selected.
        setResult(RESULT_OK, intent);
        finish();
    }
}
