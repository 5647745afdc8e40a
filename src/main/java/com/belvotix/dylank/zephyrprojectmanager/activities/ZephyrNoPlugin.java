/*
 * Shows the missing-plugin notice with two actions: the back button closes this screen, and the
 * login button calls Zephyr.loginWordPress.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;

public class ZephyrNoPlugin extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_no_plugin);
        final TextView backButton = findViewById(R.id.backToLogin);
        final TextView loginButton = findViewById(R.id.loginViaWordpress);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only finishes this activity, returning to the screen below it instead of
                // starting a new one.
                finish();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen stays open, and the static helper on Zephyr is the only call made.
                Zephyr.loginWordPress();
            }
        });
    }
}
