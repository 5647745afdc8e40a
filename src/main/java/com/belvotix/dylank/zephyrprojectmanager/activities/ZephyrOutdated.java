/*
 * Shows the outdated-version notice with one control that opens the main activity.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvotix.dylank.zephyrprojectmanager.MainActivity;
import com.belvotix.dylank.zephyrprojectmanager.R;

public class ZephyrOutdated extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notice_outdated);

    TextView backToLogin = (TextView) findViewById(R.id.backToLogin);
    backToLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent mainActivity = new Intent(ZephyrOutdated.this, MainActivity.class);
        startActivity(mainActivity);
        // Finishing drops the notice from the back stack, so pressing Back on the main activity
        // does not bring it back.
        finish();
      }
    });
  }
}
