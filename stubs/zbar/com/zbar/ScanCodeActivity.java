// Stand-in for the zbar scanner screen (com.zbar): there is no camera, so it finishes at once with RESULT_CANCELED.
package com.zbar;

import android.app.Activity;
import android.os.Bundle;

public class ScanCodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
