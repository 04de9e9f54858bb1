/*
 * Forwards launches to MainActivity; only the extras are copied, not the action or data.
 */
package me.brasavel.houseclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens MainActivity with this intent's extras and closes itself.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        // finish takes the splash off the task, so Back from MainActivity does not return to it.
        finish();
    }
}
