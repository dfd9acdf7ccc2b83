// Stand-in for the zbar scanner screen (com.zbar): there is no camera, so the picture handed to it in place of a camera frame is decoded with ZXing.
package com.zbar;

/*
 * How to use it: start this activity for a result as the app does (ScanActivity, the JS bridge's scanCode). What the
 * camera sees is a picture file: the intent extra FRAME (a path) if given, else the one last handed to setFrame(File).
 * It finishes at once with RESULT_OK and the decoded text in the extra SCAN_RESULT, or with RESULT_CANCELED when no
 * picture was handed in or no code is found in it. decode(Bitmap) is the decoder alone.
 */

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public class ScanCodeActivity extends Activity {
    public static final String FRAME = "FRAME";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    private static File frame;

    /** The picture the camera sees from now on (null: nothing). */
    public static void setFrame(File picture) {
        frame = picture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(FRAME);
        File picture = path != null ? new File(path) : frame;
        String text = null;
        if (picture != null) {
            try (InputStream in = new FileInputStream(picture)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                text = bitmap == null ? null : decode(bitmap);
            } catch (IOException e) {
                text = null;
            }
        }
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, text));
        }
        finish();
    }

    /** The text of the QR or bar code in the picture, or null when none is found. */
    public static String decode(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                    hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
