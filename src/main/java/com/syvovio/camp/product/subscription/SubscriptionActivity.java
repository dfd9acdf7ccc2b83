/*
 * Forwards at once to CommonActivity with "DataTypes" set to "information", then finishes so this
 * screen does not remain on the back stack.
 */
package com.syvovio.camp.product.subscription;

import android.content.Intent;
import android.os.Bundle;

import com.syvovio.camp.common.base.BaseActivity;

public class SubscriptionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, CommonActivity.class);
        intent.putExtra("DataTypes","information");

        startActivity(intent);
        finish();
    }



}
