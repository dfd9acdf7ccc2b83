/*
 * Shows the outcome of a scan. The decoded text arrives as the "result" extra and the captured
 * image as "bitmap" bytes. Buttons let the user copy the text, open it in a browser when it looks
 * like a web address, scan again or leave. onCreate fills the views and wires every button to the
 * single onClick dispatcher.
 */
package com.syvovio.camp.touchc.modules.scan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.lidroid.xutils.view.annotation.ViewInject;

public class ScanResultActivity extends BaseActivity implements View.OnClickListener {


    @ViewInject(R.id.btn_back)
    private ImageView btn_back;

    @ViewInject(R.id.scan_result_tv)
    private TextView scan_result_tv;
    @ViewInject(R.id.result_img)
    private ImageView result_img;
    @ViewInject(R.id.copy_result)
    private TextView copy_result;
    @ViewInject(R.id.open_url)
    private TextView open_url;
    @ViewInject(R.id.reScan)
    private TextView reScan;
    @ViewInject(R.id.exit_scan)
    private TextView exit_scan;

    private String scanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_scan_result);
        // Both extras are required, because the calls below use them directly.
        scanResult = getIntent().getExtras().getString("result");
        scan_result_tv.setText(scanResult);

        if (scanResult.toLowerCase().startsWith("http://") || scanResult.toLowerCase().startsWith("https://")) {
            open_url.setVisibility(View.VISIBLE);
        }

        byte[] bis = getIntent().getByteArrayExtra("bitmap");
        Bitmap bitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
        result_img.setImageBitmap(bitmap);

        copy_result.setOnClickListener(this);
        reScan.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        exit_scan.setOnClickListener(this);
        open_url.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.copy_result:
                copy(scanResult, this);
                break;
            case R.id.open_url:
                // When offline, only a toast appears; otherwise the text is handed to whatever app
                // handles ACTION_VIEW for that URI.
                if (!NetWorkUtil.isConnect(context)) {
                    Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
                } else {
                    Uri uri = Uri.parse(scanResult);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                break;
            case R.id.reScan:
                // Re-scanning starts a fresh ScanActivity and finishes this one, so the old result
                // is not left on the back stack.
                Intent intent = new Intent();
                intent.setClass(this, ScanActivity.class);
                startActivity(intent);
                this.finish();
                break;
            case R.id.exit_scan:
                this.finish();
                break;
        }
    }

    /**
     * Static so it can be reused outside this screen. It trims surrounding whitespace before
     * putting the text on the clipboard, then toasts a confirmation.
     */
    public static void copy(String content, Context context) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content.trim());
        Toast.makeText(context, "已复制到系统剪切板", Toast.LENGTH_SHORT).show();
    }
}
