/*
 * Checks what happens to a staff message once the background service, started at ensureReceiving's
 * request, holds its event stream open. When the chat screen is paused, the message posts one
 * notification whose tag joins the session handle and the chat. When the chat is on screen, the
 * message is drawn, acknowledged so the server inbox empties, and no notification is posted.
 */
package com.mivemex.loan;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.mivemex.loan.runtime.AppRuntime;

import org.json.JSONObject;
import org.junit.Test;

public class ReceivingTest extends AppTest {
  @Test public void aMessageArrivingWhileTheAppIsAwayIsNotified() throws Exception {
    signedIn(42);
    // Pausing sets the runtime's foreground flag to false before the service starts.
    screen.pause();
    runStartedService();
    call("POST", "/support-chat/customers/42/messages", "{\"body\":\"还款已到账\",\"clientMessageId\":\"s1\"}", signInAt("staff", 7));
    waitFor(() -> chatNotifications().length == 1);
    // For customer 42 the tag reads "runtime:" + handle + ":customer:42:42".
    assertEquals("runtime:" + AppRuntime.get(app).sessionHandle() + ":customer:42:42", chatNotifications()[0].getTag());
  }

  @Test public void theChatOnScreenGetsTheMessageWithoutANotificationAndAcknowledgesIt() throws Exception {
    View root = signedIn(42).getWindow().getDecorView();
    runStartedService();
    call("POST", "/support-chat/customers/42/messages", "{\"body\":\"还款已到账\",\"clientMessageId\":\"s1\"}", signInAt("staff", 7));
    String access = com.mivemex.loan.runtime.InboxAccess.access(AppRuntime.get(app));
    waitFor(() -> texts(root).contains("还款已到账") && inboxEmpty(access));
    assertEquals(0, chatNotifications().length);
  }

  /**
   * Reads the session's inbox on the server; an empty message list means the delivered message was
   * acknowledged.
   */
  private static boolean inboxEmpty(String access) {
    try {
      return new JSONObject(call("GET", "/app-runtime/inbox", null, access)).getJSONArray("messages").length() == 0;
    } catch (Exception error) {
      throw new AssertionError(error);
    }
  }
}
