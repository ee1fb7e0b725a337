/*
 * Covers the customer build's sign-in. A valid token opens the support chat with the sender, time
 * and date lines. A malformed token leaves its reason on screen and no session. A token kept in
 * the "customer_auth" preferences is imported at launch without any input, then removed from
 * there.
 */
package com.mivemex.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivemex.loan.runtime.AppRuntime;

import org.junit.Test;

public class SignInTest extends AppTest {
  @Test public void customerSignsInAndReadsTheChat() throws Exception {
    assertEquals("com.mivemex.loan", app.getPackageName());
    String sent = call("POST", "/support-chat/customers/42/messages", "{\"body\":\"您好，请问需要什么帮助\",\"clientMessageId\":\"s1\"}", signInAt("staff", 7));
    View root = signedIn(42).getWindow().getDecorView();
    waitFor(() -> texts(root).contains("您好，请问需要什么帮助"));
    com.mivemex.loan.runtime.ChatMessageTime.Display shown = com.mivemex.loan.runtime.ChatMessageTime.parse(new org.json.JSONArray(sent).getJSONObject(0).getString("createdAt"));
    // The header line is the sender name, two spaces and the parsed time, as messageRow builds it.
    assertTrue(texts(root).contains("客服7  " + shown.time));
    assertTrue(texts(root).contains(shown.date));
    assertEquals("customer:42", AppRuntime.get(app).actor());
  }

  @Test public void malformedTokenShowsTheReason() throws Exception {
    View root = launch().getWindow().getDecorView();
    find(root, EditText.class, null).setText("not-a-token");
    find(root, Button.class, "登录").performClick();
    // The reason is the exception message that the sign-in click writes to the status line.
    assertTrue(texts(root).contains("登录凭据格式无效，旧会话响应已拒绝"));
    assertTrue(AppRuntime.get(app).sessionHandle().isEmpty());
  }

  @Test public void tokenLeftByAnOlderBuildIsImportedAndRetired() throws Exception {
    // commit writes the preference synchronously, so it exists before launch reads it.
    app.getSharedPreferences("customer_auth", 0).edit().putString("token", server.legacyToken("customerId", 9)).commit();
    View root = launch().getWindow().getDecorView();
    assertTrue(texts(root).contains("在线客服"));
    assertFalse(app.getSharedPreferences("customer_auth", 0).contains("token"));
    assertEquals("customer:9", AppRuntime.get(app).actor());
  }
}
