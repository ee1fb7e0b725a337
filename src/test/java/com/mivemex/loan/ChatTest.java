/*
 * Exercises the customer build's chat screen against the local backend. Each test signs in
 * customer 42 through the sign-in screen. It then changes server state with plain HTTPS calls as
 * staff 7 or as the customer, and waits on the texts shown on screen or on what the server
 * returns. Runtime calls that touch the network go through off(), so they run away from the main
 * thread as the app's worker does. The tests cover: retries keyed by client message id, deletions
 * delivered by the runtime's sync, image download, sign-out, and the viewport's bottom-follow
 * behaviour.
 */
package com.mivemex.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.mivemex.loan.runtime.AppRuntime;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChatTest extends AppTest {
  @Test public void aRetriedSendIsStoredOnceAndShown() throws Exception {
    View root = signedIn(42).getWindow().getDecorView();
    AppRuntime runtime = AppRuntime.get(app);
    // The first try reached the server, but its reply was lost.
    String payload = com.mivemex.loan.runtime.InboxAccess.pendingPayload(runtime,
        AppRuntime.ROOT + "/customer-chat/messages", new JSONObject().put("body", "我要还款").toString());
    call("POST", "/customer-chat/messages", payload, signInAt("customer", 42));
    EditText input = find(root, EditText.class, null);
    input.setText("我要还款");
    find(root, Button.class, "发送").performClick();
    // The input is cleared only after a successful send, so this waits for the send to finish, not
    // just for the text to appear.
    waitFor(() -> texts(root).contains("我要还款") && input.getText().length() == 0);
    // The retry carried the same client message id, and staff 7 still sees exactly one stored
    // message.
    assertEquals(1, new JSONArray(call("GET", "/support-chat/customers/42/messages", null, signInAt("staff", 7))).length());
  }

  @Test public void theDeletionFeedRemovesAMessageFromTheOpenChat() throws Exception {
    String staff = signInAt("staff", 7);
    // Staff posts before the customer signs in, so the message is already there when the chat
    // first loads.
    String id = new JSONArray(call("POST", "/support-chat/customers/42/messages",
        "{\"body\":\"发错了\",\"clientMessageId\":\"s1\"}", staff)).getJSONObject(0).getString("id");
    View root = signedIn(42).getWindow().getDecorView();
    waitFor(() -> texts(root).contains("发错了"));
    call("POST", "/support-chat/customers/42/messages/delete", new JSONObject().put("messageId", id).toString(), staff);
    AppRuntime runtime = AppRuntime.get(app);
    String handle = runtime.sessionHandle();
    off(() -> {
      runtime.syncDeletions(handle);
      return null;
    });
    waitFor(() -> !texts(root).contains("发错了"));
    // The runtime also records the deletion for customer "42" and this message id.
    assertTrue(runtime.messageDeleted("42", id));
  }

  @Test public void aSendWhoseMessageWasDeletedIsNotRetried() throws Exception {
    View root = signedIn(42).getWindow().getDecorView();
    AppRuntime runtime = AppRuntime.get(app);
    String url = AppRuntime.ROOT + "/customer-chat/messages";
    // A send whose reply was lost: the server stored it, then support deleted it.
    String payload = com.mivemex.loan.runtime.InboxAccess.pendingPayload(runtime, url, "{\"body\":\"第一次\"}");
    // The staff post reuses the customer's client message id, then deletes the message, so the
    // customer's send matches a message that was deleted.
    String clientId = new JSONObject(payload).getString("clientMessageId");
    String staff = signInAt("staff", 7);
    JSONArray sent = new JSONArray(call("POST", "/support-chat/customers/42/messages",
        new JSONObject().put("body", "第一次").put("clientMessageId", clientId).toString(), staff));
    call("POST", "/support-chat/customers/42/messages/delete",
        new JSONObject().put("messageId", sent.getJSONObject(0).getString("id")).toString(), staff);
    find(root, EditText.class, null).setText("第一次");
    find(root, Button.class, "发送").performClick();
    // The send fails as deleted, and background shows the fixed notice instead of an error.
    waitFor(() -> texts(root).contains("消息已删除，不再重试"));
    assertEquals(0, new JSONArray(call("GET", "/support-chat/customers/42/messages", null, staff)).length());
  }

  @Test public void imageMessagesAreDownloadedAndShown() throws Exception {
    View root = signedIn(42).getWindow().getDecorView();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 4x4 PNG is enough for BitmapFactory to decode into an ImageView.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    AppRuntime runtime = AppRuntime.get(app);
    String handle = runtime.sessionHandle();
    off(() -> runtime.request("POST", AppRuntime.ROOT + "/customer-chat/messages/image", new JSONObject()
        .put("extension", "png").put("data", java.util.Base64.getEncoder().encodeToString(png.toByteArray())).toString(), handle, true));
    find(root, EditText.class, null).setText("看图");
    // Sending a text triggers loadMessages, which also downloads the image posted just before.
    find(root, Button.class, "发送").performClick();
    waitFor(() -> texts(root).contains("看图") && find(root, ImageView.class, null) != null);
    assertFalse(texts(root).contains("[图片加载失败]"));
  }

  @Test public void signOutReturnsToSignInAndEndsTheServerSession() throws Exception {
    View root = signedIn(42).getWindow().getDecorView();
    AppRuntime runtime = AppRuntime.get(app);
    String handle = runtime.sessionHandle();
    // One request is made first so that an access token exists for InboxAccess.access to read.
    off(() -> runtime.request("GET", AppRuntime.ROOT + "/customer-chat/messages", null, handle, true));
    String access = com.mivemex.loan.runtime.InboxAccess.access(runtime);
    find(root, Button.class, "退出登录").performClick();
    // signOut rebuilds the sign-in screen synchronously, so no wait is needed before checking it.
    assertTrue(texts(root).contains("请输入登录令牌"));
    assertEquals("", runtime.sessionHandle());
    // Polls until the server refuses the old access token with 401.
    waitFor(() -> {
      try {
        call("GET", "/customer-chat/messages", null, access);
        return false;
      } catch (Exception refused) {
        return refused.getMessage().startsWith("401");
      }
    });
  }

  @Test public void theViewportFollowsTheBottomAndHintsAtNewMessagesWhileReadingAbove() throws Exception {
    String staff = signInAt("staff", 7);
    // Forty messages make the content taller than the viewport, so there is a real bottom to
    // scroll to.
    for (int i = 0; i < 40; i++) {
      call("POST", "/support-chat/customers/42/messages", "{\"body\":\"第" + i + "条\",\"clientMessageId\":\"s" + i + "\"}", staff);
    }
    View root = signedIn(42).getWindow().getDecorView();
    waitFor(() -> texts(root).contains("第39条"));
    com.mivemex.loan.runtime.ChatViewport viewport = find(root, com.mivemex.loan.runtime.ChatViewport.class, null);
    int bottom = viewport.getChildAt(0).getHeight() - viewport.getHeight();
    assertTrue(bottom > 0);
    // After the first load the viewport sits at the bottom.
    assertEquals(bottom, viewport.getScrollY());
    viewport.restoreReadingPosition(0);
    call("POST", "/support-chat/customers/42/messages", "{\"body\":\"新消息\",\"clientMessageId\":\"s40\"}", staff);
    // A sync broadcast carrying the current handle reaches MainActivity's receiver and reloads
    // with arrived=true.
    app.sendBroadcast(new android.content.Intent(AppRuntime.ACTION_SYNC).setPackage(app.getPackageName())
        .putExtra(AppRuntime.EXTRA_HANDLE, AppRuntime.get(app).sessionHandle()));
    waitFor(() -> texts(root).contains("有新消息 · 点击查看"));
    // Because the reader was at the top, the reload keeps the scroll position and shows the hint
    // instead of jumping.
    assertEquals(0, viewport.getScrollY());
    find(root, android.widget.TextView.class, "有新消息 · 点击查看").performClick();
    // Tapping the hint scrolls to the bottom and hides it.
    waitFor(() -> viewport.getScrollY() == viewport.getChildAt(0).getHeight() - viewport.getHeight());
    assertFalse(texts(root).contains("有新消息 · 点击查看"));
  }
}
