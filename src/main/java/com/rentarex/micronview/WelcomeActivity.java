/*
 * Welcome screen shown on a first run. Its enter button stores FIRST_OPEN as false, opens
 * MainActivity and finishes itself, so later launches go straight to the main screen.
 */
package com.rentarex.micronview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rentarex.micronview.util.SharedPreferencesUtil;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.enter).setOnClickListener(v -> {
            SharedPreferencesUtil.putBoolean(this, SharedPreferencesUtil.FIRST_OPEN, false);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
