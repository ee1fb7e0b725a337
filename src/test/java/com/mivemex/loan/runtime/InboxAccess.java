package com.mivemex.loan.runtime;

/** Reaches package-private runtime state for tests outside the package. */
public final class InboxAccess {
  private InboxAccess() {
  }

  public static String pendingPayload(AppRuntime runtime, String url, String body) throws Exception {
    return runtime.inbox.chatPayload(runtime.actor(), url, body);
  }

  public static String access(AppRuntime runtime) {
    return runtime.session.snapshot().tokens.access;
  }
}
