/*
 * Shows the no-access notice with a single button that starts MainActivity and closes this screen.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvotix.dylank.zephyrprojectmanager.MainActivity;
import com.belvotix.dylank.zephyrprojectmanager.R;

public class ZephyrNoAccess extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_no_access);
        TextView backButton = findViewById(R.id.backToLogin);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ZephyrNoAccess.this, MainActivity.class);
                startActivity(intent);
                // finish() ends this activity, so a back press from MainActivity does not return
                // to the notice.
                finish();
                onBackPressed();
            }
        });
    }
}
