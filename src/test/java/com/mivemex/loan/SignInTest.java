package com.mivemex.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTest {
  @Test public void customerSignsInWithTokenAndReadsChat() throws Exception {
    assertEquals("com.mivemex.loan", app.getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    android.view.View root = activity.getWindow().getDecorView();
    find(root, EditText.class, null).setText(server.legacyToken("customerId", 42));
    find(root, Button.class, "登录").performClick();
    waitFor(() -> texts(root).contains("在线客服"));
    System.out.println(texts(root));
  }
}
