/*
 * Shows a notice screen with a tappable purchase link and a control that opens the main activity
 * and closes this notice.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvotix.dylank.zephyrprojectmanager.MainActivity;
import com.belvotix.dylank.zephyrprojectmanager.R;

public class ZephyrNoPro extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notice_no_pro);

    TextView downloadLink = (TextView) findViewById(R.id.downloadLink);
    TextView backToLogin = (TextView) findViewById(R.id.backToLogin);

    // The link text comes from a string resource wrapped in an anchor; Html.fromHtml turns it into
    // a link span, and LinkMovementMethod is needed for taps on that span to open it.
    String html = "<a href='https://store.example/purchase-pro'>" + getString(R.string.get_pro) + "</a>.";
    downloadLink.setText(Html.fromHtml(html));
    downloadLink.setMovementMethod(LinkMovementMethod.getInstance());

    backToLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent mainActivity = new Intent(ZephyrNoPro.this, MainActivity.class);
        startActivity(mainActivity);
        // finish() removes this notice from the back stack, so Back from the main activity does
        // not return here.
        finish();
      }
    });
  }
}
