/*
 * Shows the release notice and records that it was seen. onCreate fills the text with
 * Const.RELEASE_VERSION and stores that version in SharedPreferences; the OK button only finishes
 * the activity.
 */
package me.brasavel.houseclub.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.brasavel.houseclub.R;
import me.brasavel.houseclub.utils.Const;

/**
 * Tells of a new release. The shown version is stored in prefs "App_CBHN" under
 * "UpdateActivity_", which NewHome reads so the notice shows once per version.
 */
public class UpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        TextView text = findViewById(R.id.update_text);
        text.setText(getString(R.string.screen_update_text, Const.RELEASE_VERSION));
        // Saved as soon as the screen opens, so leaving by Back also counts as seen; apply writes
        // in the background.
        getSharedPreferences("App_CBHN", Context.MODE_PRIVATE).edit().putInt("UpdateActivity_", Const.RELEASE_VERSION).apply();
        findViewById(R.id.update_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
