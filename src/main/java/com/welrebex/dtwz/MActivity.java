/*
 * Forwards straight to LaunchActivity and finishes itself, so it doesn't stay in the back stack.
 */
package com.welrebex.dtwz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LaunchActivity.class));
        finish();
    }
}
