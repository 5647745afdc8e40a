/*
 * Shows the authorization-rejected screen. Its backToLogin link only calls finish(), which closes
 * this screen and returns to the activity beneath it on the back stack.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvotix.dylank.zephyrprojectmanager.R;

public class AuthRejectActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_reject);

        TextView backToLogin = findViewById(R.id.backToLogin);

        backToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
