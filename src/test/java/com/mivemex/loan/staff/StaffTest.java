package com.mivemex.loan.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.mivemex.loan.AppTest;

import org.json.JSONArray;
import org.junit.Test;

/** Runs under the staff build's package, com.mivemex.loan.support. */
public class StaffTest extends AppTest {
  @Test public void staffOpensAConversationAndDeletesAMessage() throws Exception {
    assertEquals("com.mivemex.loan.support", app.getPackageName());
    String customer = signInAt("customer", 42);
    call("POST", "/customer-chat/messages", "{\"body\":\"我想还款\",\"clientMessageId\":\"c1\"}", customer);
    View root = signedIn(7).getWindow().getDecorView();
    waitFor(() -> texts(root).contains("客户42\n我想还款  · 未读 1"));
    find(root, android.widget.TextView.class, "客户42\n").performClick();
    waitFor(() -> texts(root).contains("我想还款"));
    String id = new JSONArray(call("GET", "/customer-chat/messages", null, customer)).getJSONObject(0).getString("id");
    root.findViewWithTag("message:" + id).performLongClick();
    waitFor(() -> !texts(root).contains("我想还款"));
    assertEquals(0, new JSONArray(call("GET", "/customer-chat/messages", null, customer)).length());
  }

  @Test public void aNewMessageIsNotifiedAndItsNotificationOpensThatChat() throws Exception {
    View list = signedIn(7).getWindow().getDecorView();
    waitFor(() -> texts(list).contains("暂无会话"));
    runStartedService();
    call("POST", "/customer-chat/messages", "{\"body\":\"在吗\",\"clientMessageId\":\"c1\"}", signInAt("customer", 42));
    waitFor(() -> chatNotifications().length == 1);
    assertEquals("在吗", chatNotifications()[0].getNotification().extras.getString("android.text"));
    screen.pause().stop().destroy();
    View chat = launch(shadowOf(chatNotifications()[0].getNotification().contentIntent).getSavedIntent()).getWindow().getDecorView();
    waitFor(() -> texts(chat).contains("在吗"));
    assertTrue(texts(chat).contains("客户42"));
  }
}
