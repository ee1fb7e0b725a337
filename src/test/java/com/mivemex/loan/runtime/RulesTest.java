package com.mivemex.loan.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivemex.loan.AppTest;

import java.io.IOException;
import java.util.Base64;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTest {
  private static final String IMAGE = "/contracts-generated/chat-image-1766000000000-0123456789ab.png";

  private interface Call {
    void run() throws Exception;
  }

  private static void refused(String expected, Call call) {
    try {
      call.run();
    } catch (Exception error) {
      if (expected != null) assertEquals(expected, error.getMessage());
      return;
    }
    throw new AssertionError("accepted");
  }

  @Test public void onlyTheBackendsOwnApiPathsAreCalled() throws Exception {
    AppRuntime.validateUrl(AppRuntime.ROOT + "/customer-chat/messages");
    AppRuntime.validateUrl("https://chat-backend.example:443/api/app-runtime/inbox");
    for (String url : new String[] { "http://chat-backend.example/api/x", "https://chat.example/api/x",
        "https://chat-backend.example:8443/api/x", "https://chat-backend.example/apix", "https://chat-backend.example/api/a%2e",
        "https://chat-backend.example/api/a/../b", "https://user@chat-backend.example/api/x", "https://chat-backend.example/api/x#top" }) {
      refused(null, () -> AppRuntime.validateUrl(url));
    }
  }

  @Test public void aTokenMustCarryThisBuildsAccountClaim() throws Exception {
    AppRuntime runtime = AppRuntime.get(app);
    String head = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"HS256\"}".getBytes("UTF-8"));
    for (String claims : new String[] { "{\"customerId\":\"042\"}", "{\"userId\":\"42\"}", "{\"customerId\":\"123456789012345678901\"}", "[42]" }) {
      String token = head + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes("UTF-8")) + ".c2ln";
      refused("登录凭据格式无效，旧会话响应已拒绝", () -> runtime.importLegacyToken(token));
    }
    refused("登录凭据格式无效，旧会话响应已拒绝", () -> runtime.importLegacyToken(head + ".eyJjdXN0b21lcklkIjoiNDIifQ"));
    assertEquals("", runtime.sessionHandle());
  }

  @Test public void aDeletedMessageIsFoundAnywhereInTheCauseChain() {
    assertTrue(AppRuntime.isMessageDeleted(new AppRuntime.MessageDeleted()));
    assertTrue(AppRuntime.isMessageDeleted(new IOException(new RuntimeSession.HttpFailure(409, "{\"error\":\"message_deleted\"}"))));
    assertFalse(AppRuntime.isMessageDeleted(new RuntimeSession.HttpFailure(409, "{\"error\":\"conflict\"}")));
    assertFalse(AppRuntime.isMessageDeleted(new RuntimeSession.HttpFailure(500, "{\"error\":\"message_deleted\"}")));
  }

  @Test public void chatImagesAreOnlyGeneratedFilesFromAllowedOrigins() throws Exception {
    assertEquals(IMAGE, MediaUrlPolicy.candidatePath("https://cdn.example" + IMAGE));
    for (String bad : new String[] { IMAGE.replace(".png", ".bmp"), IMAGE.replace("1766", "176"), IMAGE.replace("ab.", "AB."),
        IMAGE + "?v=1", "http://cdn.example" + IMAGE, "//cdn.example" + IMAGE, "https://10.0.0.1" + IMAGE, IMAGE.substring(1) }) {
      assertEquals(bad, "", MediaUrlPolicy.candidatePath(bad));
    }
    assertEquals(MediaUrlPolicy.CHAT_ORIGIN + IMAGE, MediaUrlPolicy.resolveFixed(IMAGE));
    assertEquals("", MediaUrlPolicy.resolveFixed("https://cdn.example" + IMAGE));
    String policy = "{\"version\":1,\"chatOrigin\":\"https://chat.example\",\"sourceOrigins\":[\"https://chat.example\",\"https://cdn.example\"]}";
    assertEquals(MediaUrlPolicy.CHAT_ORIGIN + IMAGE, MediaUrlPolicy.resolveVerified("https://cdn.example" + IMAGE, policy));
    refused("Unauthorized media origin", () -> MediaUrlPolicy.resolveVerified("https://other.example" + IMAGE, policy));
    refused("Invalid media policy", () -> MediaUrlPolicy.resolveVerified("https://cdn.example" + IMAGE, policy.replace("1,", "\"1\",")));
    refused("Invalid media origin", () -> MediaUrlPolicy.resolveVerified("https://cdn.example" + IMAGE, policy.replace("\"https://cdn.example\"", "\"https://chat.example\"")));
    refused("Unauthorized media origin", () -> MediaUrlPolicy.resolveVerified("https://cdn.example" + IMAGE, policy.replace("[\"https://chat.example\",", "[")));
  }

  @Test public void serverTimesAreReadStrictlyWithTheirOffset() {
    ChatMessageTime.Display utc = ChatMessageTime.parse("2026-03-01T02:00:00Z");
    for (String same : new String[] { "2026-03-01T10:00:00+08:00", "2026-02-28T18:00:00.5-0800" }) {
      assertEquals(utc.time, ChatMessageTime.parse(same).time);
      assertEquals(utc.date, ChatMessageTime.parse(same).date);
    }
    for (String bad : new String[] { "0000-01-01T00:00:00Z", "2026-13-01T00:00:00Z", "2026-02-30T00:00:00Z",
        "2026-03-01T24:00:00Z", "2026-03-01T00:00:00+24:00", "2026-03-01T00:00:00+05:60", "2026-03-01T00:00:00" }) {
      assertNull(bad, ChatMessageTime.parse(bad));
    }
  }

  @Test public void theInboxNotifiesAndAcknowledgesEachMessageOnceAndDropsDeletedOnes() throws Exception {
    RuntimeInbox inbox = AppRuntime.get(app).inbox;
    String actor = "staff:7";
    JSONArray messages = new JSONArray().put(new JSONObject().put("id", "5").put("customerId", "42"))
        .put(new JSONObject().put("id", "6").put("customerId", "43").put("clientMessageId", "c6"));
    assertEquals(2, inbox.commit(actor, "s1", messages).size());
    assertEquals(0, inbox.commit(actor, "s1", messages).size());
    assertEquals(1, inbox.pendingNotifications(actor, Set.of("42")).size());
    inbox.notified(actor, "5");
    assertEquals(0, inbox.pendingNotifications(actor, Set.of("42")).size());
    inbox.acknowledged(actor, "s1", new JSONArray().put("5"));
    assertEquals("[\"6\"]", inbox.pendingAcks(actor, "s1").toString());
    inbox.applyDeletions(actor, new JSONArray().put(new JSONObject().put("customerId", "43").put("throughId", "6").put("revision", "9")), "9");
    assertEquals(0, inbox.pendingAcks(actor, "s1").length());
    assertEquals(0, inbox.pendingNotifications(actor, Set.of("43")).size());
    assertEquals(0, inbox.filter(actor, "43", messages).length());
    inbox.applyDeletions(actor, new JSONArray(), "3");
    assertEquals("9", inbox.deletionCursor(actor));
    refused("Exactly one deletion selector required", () -> inbox.applyDeletions(actor, new JSONArray().put(new JSONObject()
        .put("customerId", "43").put("messageId", "1").put("throughId", "1").put("revision", "10")), "10"));
  }

  @Test public void aSendPendingUnderAMirrorOriginIsReusedAndADeletedOneRefused() throws Exception {
    RuntimeInbox inbox = AppRuntime.get(app).inbox;
    String body = "{\"body\":\"你好\"}";
    String mirrored = inbox.chatPayload("customer:42", "https://mirror-one.example/api/customer-chat/messages", body);
    String reused = inbox.chatPayload("customer:42", AppRuntime.ROOT + "/customer-chat/messages", body);
    assertEquals(new JSONObject(mirrored).getString("clientMessageId"), new JSONObject(reused).getString("clientMessageId"));
    inbox.chatDeleted("customer:42", AppRuntime.ROOT + "/customer-chat/messages", body);
    refused("消息已删除，不再重试", () -> inbox.chatPayload("customer:42", AppRuntime.ROOT + "/customer-chat/messages", body));
  }
}
