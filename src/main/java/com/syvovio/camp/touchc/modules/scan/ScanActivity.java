/*
 * Opens the scanner screen and forwards a successful, non-empty scan to the result screen, passing
 * the text and a QR code regenerated from it as PNG bytes; after the scan result arrives, this
 * relay screen finishes.
 */
package com.syvovio.camp.touchc.modules.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvovio.camp.common.base.BaseActivity;
import com.zbar.CodeProducer;
import com.zbar.ScanCodeActivity;

import java.io.ByteArrayOutputStream;

/**
 * 扫一扫：用扫码界面(ScanCodeActivity)扫码，成功后打开ScanResultActivity，
 * 传入扫描结果result和该结果的二维码图片bitmap(PNG字节)；取消则直接关闭。
 */
public class ScanActivity extends BaseActivity {

    private static final int REQUEST_SCAN = 1000;
    private static final int CODE_SIZE = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is recreated, because the scanner started earlier is still
        // pending and would otherwise be launched twice.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, ScanCodeActivity.class), REQUEST_SCAN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCAN) {
            return;
        }
        // A cancelled scan can come back with null data, so the extra is read only when data
        // exists.
        String result = data == null ? null : data.getStringExtra("SCAN_RESULT");
        if (resultCode == RESULT_OK && !TextUtils.isEmpty(result)) {
            Intent intent = new Intent(this, ScanResultActivity.class);
            intent.putExtra("result", result);
            intent.putExtra("bitmap", codeImage(result));
            startActivity(intent);
        }
        // Reached on cancel or empty text too, so this screen never stays visible once the scanner
        // returns.
        finish();
    }

    /** 扫描结果的二维码图片(PNG)，生成失败时为空数组 */
    private static byte[] codeImage(String result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Bitmap code = CodeProducer.createQRCode(result, CODE_SIZE, CODE_SIZE);
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
            code.recycle();
        } catch (Exception e) {
            // The error is only logged, so the result screen still opens with whatever bytes were
            // written.
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
