/*
 * Gates entry to MainActivity behind a saved unlock pattern. onCreate loads the serialized pattern
 * from the LOCK_CONTROL preferences and closes at once if none is stored. Otherwise it connects
 * the pattern view to this activity, offers a switch to password login, and loads the avatar for
 * whichever identity type the user preferences record. onPatternDetected compares each finished
 * pattern with the stored one and opens MainActivity on a match. On a mismatch it lowers errCount,
 * and errCount decides when the stored pattern is cleared and the user is sent back to
 * LoginActivity.
 */
package com.syvovio.camp.touchc.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.modules.LockPatternView;
import com.syvovio.camp.common.modules.LockPatternView.Cell;
import com.syvovio.camp.common.modules.LockPatternView.DisplayMode;
import com.syvovio.camp.common.modules.LockPatternView.OnPatternListener;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.touchc.MainActivity;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class LockConfirmActivity extends Activity implements OnPatternListener {

    private Context context;
    private TextView login_way_input;
    private LockPatternView lockPatternView;
    private List<Cell> lockPattern;
    private SharedPreferences sp;
    private CircleImage circleImage;
    private SharedPreferences userSp;
    // remaining attempts before the stored pattern is cleared
    private int errCount = 4;
    String uid = "";
    String uname = "";
    /**
     * True only for the USER identity, which is also the default when no identity is stored; it
     * selects which avatar loader runs below.
     */
    private boolean isUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_login_lock_confirm);

        context = this;
        sp = getSharedPreferences("LOCK_CONTROL", MODE_PRIVATE);
        userSp = SysUtil.getSp(context);
        // A null value means no pattern has been saved, so there is nothing to confirm and the
        // activity closes.
        String keyStr = sp.getString("LOGIN_LOCK_KEY", null);
        if (keyStr == null) {
            finish();
        } else {
            // The stored pattern is parsed once here, so every attempt is compared against the
            // same list of cells.
            lockPattern = LockPatternView.stringToPattern(keyStr);
            lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
            lockPatternView.setOnPatternListener(this);

            login_way_input = (TextView) findViewById(R.id.login_way_input);

            login_way_input.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login way 1 is recorded before handing over to LoginActivity, and finishing
                    // this activity keeps it from being returned to with the back button.
                    sp.edit().putInt("LOGIN_WAY", 1).apply();
                    startActivity(new Intent(context, LoginActivity.class));
                    finish();
                }
            });


            circleImage = (CircleImage) findViewById(R.id.circleImage);
            String imgUrl = userSp.getString("CLOUD_USER_HEADURL", "");
            // The identity string selects which preference keys hold the id and display name, with
            // USER as the fallback when the key is absent.
            String identity = userSp.getString("USER_IDENTITY", "USER");
            LogUtils.e("identity:>>>>>" + identity);
            if (identity.equals("USER")) {
                uid = userSp.getString("CLOUD_USER_PHONENUMBER", "Null");
                uname = userSp.getString("CLOUD_USER_NICKNAME", "");
                LogUtils.i(identity + ",uid:" + uid + ",uname:" + uname);
                isUser = true;
            } else if (identity.equals("CH_SSO")) {
                uid = userSp.getString("USER_ID", "Null");
                uname = userSp.getString("USER_NAME", "");
                LogUtils.i(identity + ",uid:" + uid + ",uname:" + uname);
                isUser = false;
            } else if (identity.equals("DCHF_CLOUD")) {
                uid = userSp.getString("FCA_USER_ID", "Null");
                uname = userSp.getString("FCA_USER_NAME", "");
                LogUtils.i(identity + ",uid:" + uid + ",uname:" + uname);
                isUser = false;
            } else {
                uid = userSp.getString("CLOUD_USER_PHONENUMBER", "Null");
                uname = userSp.getString("CLOUD_USER_NICKNAME", "");
                LogUtils.i(identity + ",uid:" + uid + ",uname:" + uname);
                isUser = false;
            }

            if (isUser) {
                UserUtil.displayUserIconForUserDetail(context, circleImage, uid, uname, imgUrl,
                        new UserUtil.IconLoadCallBack() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {

                            }

                            @Override
                            public void onFailure(Bitmap bitmap, Bitmap bitmap1) {
                                // The default head picture is shown only when there is no display
                                // name; otherwise the image view is left as it is.
                                if (uname.equals("")) {
                                    circleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_head_pic));
                                }
                            }
                        });
            } else {
                UserUtil.displaySSOUserIconForUserDetail(context, circleImage, uid, uname, new UserUtil.IconLoadCallBack() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {

                    }

                    @Override
                    public void onFailure(Bitmap bitmap, Bitmap bitmap1) {
                        // This is the same fallback as in the USER branch: the default picture is
                        // set only when uname is empty.
                        if (uname.equals("")) {
                            circleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_head_pic));
                        }
                    }
                });
            }

        }

    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternCellAdded(List<Cell> pattern) {

    }

    @Override
    public void onPatternDetected(List<Cell> pattern) {
        // List equality is order-sensitive, so the same cells drawn in a different sequence do not
        // match. For example, errCount starts at 4: three wrong tries leave it at 1 and show a
        // toast each time, and the fourth drops it to 0 and clears the lock.
        if (pattern.equals(lockPattern)) {
            errCount = 4;
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("from", "LockConfirmActivity");
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else {
            // The wrong mode marks the drawn pattern as failed before the count decides what
            // follows.
            lockPatternView.setDisplayMode(DisplayMode.Wrong);
            errCount--;
            if (errCount <= 0) {
                // The saved pattern is overwritten and the login way reset to 0 before the user is
                // sent to the regular login screen.
                sp.edit().putString("LOGIN_LOCK_KEY", "").putInt("LOGIN_WAY", 0).apply();
                startActivity(new Intent(context, LoginActivity.class));
                finish();
            } else {
                // The wrong-pattern display stays visible for half a second before the view is
                // cleared for the next attempt.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lockPatternView.clearPattern();
                    }
                }, 500);
                // The toast shows the number of attempts left after this failure.
                Toast.makeText(this, "手势密码不对," + "还有" + errCount + "次机会！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
