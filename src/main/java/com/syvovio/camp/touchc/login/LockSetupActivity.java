/*
 * Records a new unlock pattern in two passes and saves it once both passes agree. onCreate first
 * blanks any stored pattern and login way, then updateView renders the screen for the current
 * step. onPatternDetected advances step and calls updateView again, so step, choosePattern and
 * confirm are the state shared between them. The first accepted pattern is copied into
 * choosePattern and the screen moves to confirmation. A matching second pattern sets confirm and
 * saves the pattern in serialized form, while a mismatch restarts from the first step after a
 * delay.
 */
package com.syvovio.camp.touchc.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.LockPatternView;
import com.syvovio.camp.common.modules.LockPatternView.Cell;
import com.syvovio.camp.common.modules.LockPatternView.DisplayMode;
import com.syvovio.camp.common.modules.LockPatternView.OnPatternListener;
import com.syvovio.camp.touchc.MainActivity;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockSetupActivity extends Activity implements OnPatternListener,
        OnClickListener {

    private static final String TAG = "LockSetupActivity";
    private TextView indicatorText;
    private Button leftButton;
    private LockPatternView lockPatternView;

    /**
     * The step values drive updateView: STEP_1 records, STEP_3 confirms, and STEP_4 saves or shows
     * an error. STEP_2 only relabels the button and locks input.
     */
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    private static final int STEP_4 = 4;

    private int step;
    /**
     * Set only after the second pattern matches the first; STEP_4 saves only when it is true.
     */
    private boolean confirm = false;
    /**
     * Null until a first pattern is accepted; onPatternDetected uses null to tell a first entry
     * from a confirmation.
     */
    private List<Cell> choosePattern;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_login_lock_setup);

        sp = getSharedPreferences("LOCK_CONTROL", MODE_PRIVATE);
        indicatorText = (TextView) findViewById(R.id.indicatorTextView);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        leftButton = (Button) findViewById(R.id.left_btn);
        // commit writes synchronously, so the previous pattern is gone before drawing starts, and
        // leaving this screen early keeps no pattern saved.
        sp.edit().putString("LOGIN_LOCK_KEY", "").putInt("LOGIN_WAY", 0).commit();
        step = STEP_1;
        updateView();
    }

    /**
     * Reads step and applies that step's label, button and input state; the STEP_4 branch also
     * performs the save.
     */
    private void updateView() {
        switch (step) {
            case STEP_1:
                indicatorText.setText("第一步，设置手势锁");
                leftButton.setText("");
                leftButton.setEnabled(false);
                leftButton.setVisibility(View.INVISIBLE);
                // Resetting choosePattern and confirm here makes every return to STEP_1 a full
                // restart.
                choosePattern = null;
                confirm = false;
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
            case STEP_2:
                leftButton.setText("重设");
                leftButton.setEnabled(true);
                lockPatternView.disableInput();
                break;
            case STEP_3:
                indicatorText.setText("第二步，确认手势锁");
                leftButton.setText("");
                leftButton.setEnabled(true);
                leftButton.setVisibility(View.VISIBLE);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
            case STEP_4:
                if (confirm) {
                    // The pattern is stored as text together with login way 2, under the same key
                    // LockConfirmActivity parses.
                    sp.edit().putString("LOGIN_LOCK_KEY", LockPatternView.patternToString(choosePattern)).putInt("LOGIN_WAY", 2).apply();
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    leftButton.setText("");
                } else {
                    lockPatternView.setDisplayMode(DisplayMode.Wrong);
                    lockPatternView.enableInput();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
                // A reset applies only after the first step; in STEP_1 a click changes nothing.
                if (step == STEP_2 || step == STEP_3 || step == STEP_4) {
                    step = STEP_1;
                    updateView();
                }
            default:
                break;
        }
    }

    @Override
    public void onPatternStart() {
        LogUtils.d("onPatternStart");
    }

    @Override
    public void onPatternCleared() {
        LogUtils.d("onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<Cell> pattern) {
        LogUtils.d("onPatternCellAdded");
    }

    @Override
    public void onPatternDetected(List<Cell> pattern) {
        LogUtils.d("onPatternDetected");
        // Patterns of fewer than three cells are rejected without changing step or the recorded
        // pattern.
        if (pattern.size() < 3) {
            Toast.makeText(this, R.string.lockpattern_recording_incorrect_too_short, Toast.LENGTH_SHORT).show();
            lockPatternView.setDisplayMode(DisplayMode.Wrong);
        } else {
            if (choosePattern == null) {
                // A new list is made, so the saved choice does not share the list object the view
                // passed in.
                choosePattern = new ArrayList<Cell>(pattern);
                LogUtils.d("choosePattern recorded");
                step = STEP_3;
                updateView();
            } else {
                LogUtils.d("choosePattern present");
                LogUtils.d("pattern received for confirmation");
                // The comparison is order-sensitive, so the confirmation must repeat the same
                // cells in the same sequence.
                if (choosePattern.equals(pattern)) {
                    LogUtils.d("pattern confirmed");
                    confirm = true;
                    step = STEP_4;
                    updateView();
                } else {
                    lockPatternView.setDisplayMode(DisplayMode.Wrong);
                    // Input stays off during the one-second wait, so no further pattern is judged
                    // against the old choice before the delayed restart clears it.
                    lockPatternView.disableInput();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            step = STEP_1;
                            updateView();
                        }
                    }, 1000);

                    Toast.makeText(this, "两次手势密码设置不一致，请重新设置！", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
