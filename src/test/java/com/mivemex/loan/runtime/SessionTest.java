package com.mivemex.loan.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mivemex.loan.AppTest;

import org.junit.Test;

public class SessionTest extends AppTest {
  private static final String MESSAGES = AppRuntime.ROOT + "/customer-chat/messages";

  @Test public void expiringAccessIsRenewedAndTheOldRefreshRefused() throws Exception {
    server.accessLifetimeMs = 1000;
    AppRuntime runtime = AppRuntime.get(app);
    runtime.importLegacyToken(server.legacyToken("customerId", 42));
    String handle = runtime.sessionHandle();
    off(() -> runtime.request("GET", MESSAGES, null, handle, true));
    String first = runtime.session.snapshot().tokens.refresh;
    Thread.sleep(1100);
    assertEquals("[]", off(() -> runtime.request("GET", MESSAGES, null, handle, true)));
    assertNotEquals(first, runtime.session.snapshot().tokens.refresh);
    try {
      call("POST", "/app-runtime/refresh", "{\"deviceId\":\"d\",\"requestId\":\"r\",\"refreshToken\":\"" + first + "\"}", "");
      throw new AssertionError("old refresh token accepted");
    } catch (java.io.IOException refused) {
      assertTrue(refused.getMessage().startsWith("401"));
    }
  }

  @Test public void theSameTokenImportedAgainKeepsTheExchangedSession() throws Exception {
    AppRuntime runtime = AppRuntime.get(app);
    String token = server.legacyToken("customerId", 42);
    runtime.importLegacyToken(token);
    String handle = runtime.sessionHandle();
    off(() -> runtime.request("GET", MESSAGES, null, handle, true));
    String access = runtime.session.snapshot().tokens.access;
    runtime.importLegacyToken(token);
    assertEquals(handle, runtime.sessionHandle());
    assertEquals(access, runtime.session.snapshot().tokens.access);
  }

  @Test public void aStaleHandleIsRefusedAndARevokedLoginIsNotReimported() throws Exception {
    AppRuntime runtime = AppRuntime.get(app);
    runtime.importLegacyToken(server.legacyToken("customerId", 42));
    String handle = runtime.sessionHandle();
    runtime.clearSession();
    try {
      off(() -> runtime.request("GET", MESSAGES, null, handle, true));
      throw new AssertionError("stale handle accepted");
    } catch (RuntimeSession.StaleSession expected) {
    }
    app.getSharedPreferences("customer_auth", 0).edit().putString("token", server.legacyToken("customerId", 42)).commit();
    java.lang.reflect.Field instance = AppRuntime.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    assertEquals("", AppRuntime.get(app).sessionHandle());
  }
}
