/*
 * Sets the activity_main layout, hands the activity to ChatController, and forwards every activity
 * result, such as the file picker's, to ChatController.onActivityResult.
 */
package com.app.nexus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Shows the intro screen and puts the bill-verification chat on top of it. */
public final class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ChatController.attach(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ChatController.onActivityResult(this, requestCode, resultCode, data);
  }
}
