/*
 * Connects an encrypted login session, a local message inbox and Android services into one
 * process-wide runtime for a chat client. Network calls must run off the main thread, go only to
 * one fixed HTTPS host, and get their bearer tokens through the session. After each blocking step
 * the current session handle and actor are checked again, so results that belong to a login that
 * has since been replaced are thrown away. Message and conversation-list requests are wrapped by a
 * paged sync of the server's deletion feed into the inbox, which also cancels matching
 * notifications and broadcasts the change. When the login changes or is lost, the receiving
 * service is stopped, runtime notifications are cancelled and ACTION_AUTH is broadcast.
 */
package com.mivemex.loan.runtime;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppRuntime {
  /**
   * Every broadcast below is limited to this app's package. EXTRA_HANDLE and EXTRA_ACTOR carry the
   * session handle and actor that were current when the event was produced, and EXTRA_CUSTOMER
   * carries the affected peer id.
   */
  public static final String ACTION_AUTH =
      "com.mivemex.loan.runtime.AUTH";
  public static final String ACTION_DELETIONS =
      "com.mivemex.loan.runtime.DELETIONS";
  public static final String ACTION_SYNC =
      "com.mivemex.loan.runtime.SYNC";
  public static final String EXTRA_HANDLE =
      "runtimeHandle";
  public static final String EXTRA_ACTOR =
      "runtimeActor";
  public static final String EXTRA_CUSTOMER =
      "runtimeCustomer";

  /**
   * Opens connections for chat images only. The default opens the URL directly, and the
   * three-argument constructor swaps in another opener. downloadBytes, http and openEvents open
   * their URLs themselves.
   */
  interface MediaConnection {
    HttpURLConnection open(String url)
        throws Exception;
  }

  /**
   * request throws this when a send fails because the server reports the message as deleted.
   * isMessageDeleted finds it anywhere in a cause chain.
   */
  public static final class MessageDeleted
      extends IOException {
    public MessageDeleted() {
      super("消息已删除，不再重试");
    }
  }

  final Context context;
  final RuntimeSession session;
  final RuntimeInbox inbox;
  /**
   * A single worker thread, so logout calls and disconnects queued here run one at a time, in
   * submission order, off the caller's thread.
   */
  private final ExecutorService cleanup =
      Executors.newSingleThreadExecutor();
  /**
   * Held for a whole syncDeletions walk, so only one walk runs at a time. It is separate from the
   * monitor on this, so filterMessages and other synchronized methods are not blocked while a feed
   * page is on the network.
   */
  private final Object deletionLock =
      new Object();
  private MediaConnection mediaConnection =
      url -> (HttpURLConnection) new
          URL(url).openConnection();

  /**
   * When non-null, cancelReceiving cancels this service's connections before it stops the service.
   */
  volatile ChatReceivingService receiver;
  /**
   * Written by setForeground and setVisiblePeer. visiblePeer is reset to empty whenever foreground
   * is switched off.
   */
  volatile boolean foreground;
  volatile String visiblePeer = "";
  /**
   * Holds a user-facing message after a failed credential clear. A successful clearSession or
   * importLegacyToken resets it to empty.
   */
  private volatile String clearError = "";

  public String sessionClearError() {
    return clearError;
  }

  /**
   * Every API URL is built from this root. validateUrl accepts only https on this host with a path
   * under /api/, so the root and that check must agree.
   */
  public static final String ROOT =
      "https://chat-backend.example/api";
  private static volatile AppRuntime instance;

  /**
   * Double-checked locking on the volatile instance; the application context is stored, never the
   * caller's context. If construction throws, instance stays null and the next call tries again,
   * with the cause wrapped in IllegalStateException.
   */
  public static AppRuntime get(Context context) {
    if (instance == null) {
      synchronized (AppRuntime.class) {
        if (instance == null) {
          try {
            instance = new AppRuntime(context
                .getApplicationContext());
          } catch (Exception error) {
            throw new IllegalStateException(
                "Encrypted runtime unavailable; legacy plaintext retained",
                error);
          }
        }
      }
    }
    return instance;
  }

  /**
   * Builds the inbox, the credential store and the session. The session's Transport sends exchange
   * and refresh through rotate and every other call through the static http. The plaintext token
   * import then runs last.
   */
  private AppRuntime(Context context)
      throws Exception {
    this.context = context;
    inbox = new RuntimeInbox(context);
    CredentialStore credentialStore =
        new CredentialStore(context);
    session = new RuntimeSession(
        credentialStore,
        new RuntimeSession.Transport() {
          @Override
          public RuntimeSession.Tokens exchange(
              RuntimeSession.State state)
              throws Exception {
            // The exchange call posts the kind, device id and pending request id, and uses
            // state.legacy as the bearer token, because rotate passes its third argument to http
            // as the token.
            return rotate(
                "exchange",
                new JSONObject()
                    .put("kind", kind())
                    .put("deviceId",
                        state.device)
                    .put("requestId",
                        state.pendingId)
                    .toString(),
                state.legacy);
          }

          @Override
          public RuntimeSession.Tokens refresh(
              RuntimeSession.State state)
              throws Exception {
            // Refresh sends the refresh token in the body and passes null, so http adds no
            // Authorization header.
            return rotate(
                "refresh",
                new JSONObject()
                    .put("deviceId",
                        state.device)
                    .put("refreshToken",
                        state.tokens.refresh)
                    .put("requestId",
                        state.pendingId)
                    .toString(),
                null);
          }

          @Override
          public RuntimeSession.Response send(
              String method, String url,
              String body, String access)
              throws Exception {
            return http(method, url, body,
                access);
          }
        });
    // Migrate a plaintext token left by older builds into the encrypted store.
    SharedPreferences preferences =
        context.getSharedPreferences(
            kind()
                .equals("staff")
                ? "support_auth"
                : "customer_auth",
            Context.MODE_PRIVATE);
    String legacy =
        preferences.getString("token", "");
    // The import is skipped while the credential store reports a revocation, so a revoked login is
    // not brought back from the plaintext copy.
    if (!legacy.isEmpty()
        && !credentialStore.isRevoked()) {
      String legacyActor =
          legacyActor(legacy);
      // An unreadable token throws here, so construction fails, get throws IllegalStateException
      // and the plaintext token is kept.
      if (legacyActor.isEmpty()) {
        throw new IOException(
            "Legacy login identity is malformed; credential retained");
      }
      // With no current session the token is imported. With a current session, the plaintext copy
      // is kept, and the method returns, only when both its token and its actor differ from the
      // session. If either one matches, it falls through and the copy is removed.
      if (session.handle().isEmpty()) {
        session.importToken(legacy,
            legacyActor);
      } else {
        RuntimeSession.State current =
            session.snapshot();
        if (!legacy.equals(current.legacy)
            && !legacyActor.equals(
                current.actor)) {
          Log.w("AppRuntime",
              "Conflicting legacy login retained for explicit account recovery");
          return;
        }
      }
      // commit() writes synchronously and reports failure. A failed removal throws, so the runtime
      // is not built while the plaintext token is still on disk.
      if (!preferences.edit()
          .remove("token").commit()) {
        throw new IOException(
            "Cannot retire legacy token");
      }
    }
  }

  /**
   * Takes an already built session. This path skips the plaintext-token import and keeps the
   * default media opener.
   */
  AppRuntime(Context context,
             RuntimeSession session) {
    this.context =
        context.getApplicationContext();
    this.session = session;
    inbox = new RuntimeInbox(
        this.context);
  }

  AppRuntime(Context context,
             RuntimeSession session,
             MediaConnection connection) {
    this(context, session);
    mediaConnection = connection;
  }

  /**
   * Chosen from the package-name suffix: ".support" gives "staff", anything else gives "customer".
   * It selects the preference file, the claim read by legacyActor, the events path and the kind
   * sent on exchange.
   */
  private String kind() {
    return context.getPackageName()
        .endsWith(".support")
        ? "staff"
        : "customer";
  }

  public String sessionHandle() {
    return session.handle();
  }

  public String actor() {
    return session.actor();
  }

  // Reads the account id from the JWT payload and returns "kind:id", or "" when malformed.
  private String legacyActor(String token) {
    try {
      // Rejects null, tokens over 16384 characters and anything that is not exactly three
      // base64url segments. Only the middle segment is decoded, without verifying the signature.
      if (token == null
          || token.length() > 16384
          || !token.matches(
              "[A-Za-z0-9_-]+\\."
                  + "[A-Za-z0-9_-]+\\."
                  + "[A-Za-z0-9_-]+")) {
        return "";
      }
      String[] parts = token.split("\\.");
      JSONObject claims = new JSONObject(
          new String(Base64.decode(parts[1],
              Base64.URL_SAFE
                  | Base64.NO_WRAP
                  | Base64.NO_PADDING),
              "UTF-8"));
      String id = claims.optString(
          kind().equals("staff")
              ? "userId"
              : "customerId",
          "");
      // The id must be 1 to 20 digits with no leading zero. For example, a customer token with
      // customerId 42 yields "customer:42", while "042" or a missing claim yields "".
      return id.matches(
          "[1-9][0-9]{0,19}")
          ? kind() + ":" + id
          : "";
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Synchronized with clearSession and the inbox sections. Passing a non-empty token equal to the
   * current handle does nothing.
   */
  public synchronized void importLegacyToken(
      String token) throws Exception {
    String old = sessionHandle();
    if (token != null
        && token.equals(old)
        && !old.isEmpty()) {
      return;
    }
    String actor = legacyActor(token);
    if (actor.isEmpty()) {
      throw new IOException(
          "登录凭据格式无效，旧会话响应已拒绝");
    }
    session.importToken(token, actor);
    clearError = "";
    // Receiving is cancelled only when the handle actually changed, so connections opened for the
    // previous login stop.
    if (!old.equals(sessionHandle())) {
      cancelReceiving();
    }
  }

  public synchronized void clearSession() {
    // The snapshot is taken before clearing, so the old access token is still available for the
    // server logout below.
    RuntimeSession.State state =
        session.snapshot();
    try {
      session.clear();
      clearError = "";
    } catch (Exception error) {
      clearError =
          "登录已在本机停止，但凭据文件清理失败；"
              + "已保留撤销标记，请检查存储空间";
          Log.e("AppRuntime",
              "Encrypted credential clear failed",
              error);
    }
    cancelReceiving();
    signal(ACTION_AUTH, "", "");
    // The logout runs on the cleanup thread, where the static http passes backgroundOnly. Its
    // result and errors are ignored, and no logout is sent when the snapshot held no tokens.
    if (state != null
        && state.tokens != null) {
      cleanup.execute(() -> {
        try {
          http("POST", ROOT
              + "/app-runtime/logout",
              "{}", state.tokens.access);
        } catch (Exception ignored) {
        }
      });
    }
  }

  // Walks the cause chain for a local MessageDeleted or a 409 "message_deleted" server reply.
  public static boolean isMessageDeleted(
      Throwable error) {
    while (error != null) {
      if (error instanceof MessageDeleted) {
        return true;
      }
      if (error instanceof
          RuntimeSession.HttpFailure
          && ((RuntimeSession.HttpFailure)
              error).code == 409) {
        // Takes the text after the first colon of the message as JSON. If there is no colon,
        // indexOf gives -1 and the whole message is parsed. Parse errors are ignored and the walk
        // moves on to the cause.
        try {
          JSONObject body =
              new JSONObject(error.getMessage()
                  .substring(error.getMessage()
                      .indexOf(':') + 1)
                  .trim());
          if ("message_deleted".equals(
              body.optString("error"))) {
            return true;
          }
        } catch (Exception ignored) {
        }
      }
      error = error.getCause();
    }
    return false;
  }

  public JSONArray filterMessages(
      String handle, String peer,
      JSONArray messages) {
    // A handle that no longer matches the session returns an empty array, so messages are never
    // filtered against another login's inbox.
    synchronized (this) {
      if (!handle.equals(sessionHandle())) {
        return new JSONArray();
      }
      return inbox.filter(actor(), peer,
          messages);
    }
  }

  /**
   * Not synchronized, and reads the actor at call time.
   */
  public boolean messageDeleted(
      String peer, String messageId) {
    return inbox.deleted(actor(), peer,
        messageId);
  }

  public Set<String> deletionPeers() {
    return inbox.deletionPeers(actor());
  }

  public void syncDeletions(String handle)
      throws Exception {
    // The inbox cache purge and the notification sweep run first, for peers that already have
    // deletions recorded, before any feed page is fetched.
    backgroundOnly();
    synchronized (deletionLock) {
      session.require(handle);
      String actor = actor();
      inbox.purgeCustomerCache(actor);
      for (String peer : inbox
          .deletionPeers(actor)) {
        cancelDeletedNotifications(handle,
            actor, peer);
      }
      // Up to 1000 pages of 100 events each, each page starting from the cursor stored in the
      // inbox.
      for (int pages = 0;
           pages < 1000;
           pages++) {
        session.require(handle);
        String after =
            inbox.deletionCursor(actor);
        JSONObject page = new JSONObject(
            session.request("GET",
                ROOT
                    + (actor.startsWith(
                        "staff:")
                        ? "/support-chat"
                        : "/customer-chat")
                    + "/deletions?after="
                    + after
                    + "&limit=100",
                null, handle, true));
        // A page with a scope is checked against the login under the monitor. When
        // resetDeletionScope returns true, the page is dropped and the loop re-reads the cursor,
        // which uses up one page of the budget.
        if (page.has("scope")) {
          synchronized (this) {
            if (!matches(handle, actor)) {
              throw
                  new RuntimeSession
                      .StaleSession();
            }
            if (inbox.resetDeletionScope(
                actor,
                page.getString("scope"))) {
              continue;
            }
          }
        }
        // Cursors are normalized by RuntimeInbox.decimal and ordered by RuntimeInbox.compare. A
        // nextAfter below the current cursor is rejected.
        String next = RuntimeInbox.decimal(
            page.getString("nextAfter"));
        JSONArray events =
            page.getJSONArray("events");
        if (RuntimeInbox.compare(next, after)
            < 0) {
          throw new IOException(
              "Deletion cursor regressed");
        }
        String previous = after;
        for (int i = 0;
             i < events.length();
             i++) {
          JSONObject event =
              events.getJSONObject(i);
          String revision =
              event.getString("revision");
          // Revisions must rise strictly, stay above the cursor and stay at or below nextAfter. A
          // customer may only receive its own customerId. For example, with after 10 and next 13,
          // the revisions 11, 12, 13 pass, while 11, 11 or 14 throw.
          if (RuntimeInbox.compare(
                  revision, previous) <= 0
              || RuntimeInbox.compare(
                  revision, next) > 0
              || (!actor.startsWith("staff:")
                  && !actor.equals(
                      "customer:"
                          + event.getString(
                              "customerId")))) {
            throw new IOException(
                "Deletion page scope/order mismatch");
          }
          previous = revision;
        }
        // A page that claims more data without moving the cursor would repeat forever, so it is
        // treated as an error.
        if (page.getBoolean("hasMore")
            && RuntimeInbox.compare(
                next, after) <= 0) {
          throw new IOException(
              "Deletion feed made no progress");
        }
        // Applying the events and advancing the cursor happen under the monitor, after the login
        // is checked again, so events never land in a different actor's inbox. Each event cancels
        // notifications and sends a broadcast for its customerId, even when several events share
        // one peer.
        synchronized (this) {
          if (!matches(handle, actor)) {
            throw new RuntimeSession
                .StaleSession();
          }
          inbox.applyDeletions(
              actor, events, next);
          for (int i = 0;
               i < events.length();
               i++) {
            deletionApplied(handle, actor,
                events.getJSONObject(i)
                    .getString(
                        "customerId"));
          }
        }
        // The pending-send reconciliation runs only after the last page. If the budget runs out,
        // the method throws instead.
        if (!page.getBoolean("hasMore")) {
          syncPendingStatus(handle, actor);
          return;
        }
      }
      throw new IOException(
          "Deletion feed page budget exceeded; retry before normal refresh");
    }
  }

  /**
   * Walks the inbox's pending client message ids in batches, starting after the last id of the
   * previous batch. It asks the server which ones were deleted and records them. The walk ends
   * only when pendingClientIds returns an empty array.
   */
  private void syncPendingStatus(
      String handle, String actor)
      throws Exception {
    String after = "";
    while (true) {
      JSONArray ids;
      synchronized (this) {
        if (!matches(handle, actor)) {
          throw
              new RuntimeSession
                  .StaleSession();
        }
        ids = inbox.pendingClientIds(
            actor, after);
      }
      if (ids.length() == 0) {
        return;
      }
      JSONObject response =
          new JSONObject(session.request(
              "POST",
              ROOT
                  + (actor.startsWith(
                      "staff:")
                      ? "/support-chat"
                      : "/customer-chat")
                  + "/send-status",
              new JSONObject()
                  .put(
                      "clientMessageIds",
                      ids)
                  .toString(),
              handle, true));
      JSONArray deleted =
          response.getJSONArray(
              "deletedIds");
      Set<String> requested =
          new HashSet<>();
      for (int i = 0;
           i < ids.length();
           i++) {
        requested.add(ids.getString(i));
      }
      for (int i = 0;
           i < deleted.length();
           i++) {
        // Each returned id must be one of the ids just sent. A stray id fails the whole sync
        // before anything is recorded.
        if (!requested.contains(
            deleted.getString(i))) {
          throw new IOException(
              "Send-status receipt scope mismatch");
        }
      }
      synchronized (this) {
        if (!matches(handle, actor)) {
          throw
              new RuntimeSession
                  .StaleSession();
        }
        inbox.pendingDeleted(actor, deleted);
      }
      after = ids.getString(
          ids.length() - 1);
    }
  }

  void cancelDeletedNotifications(
      String handle, String actor,
      String peer) {
    NotificationManager manager =
        (NotificationManager)
            context.getSystemService(
                Context
                    .NOTIFICATION_SERVICE);
    if (manager == null) {
      return;
    }
    // The tag must match exactly. For example, handle h, actor customer:42 and peer 42 give
    // "runtime:h:customer:42:42".
    String prefix =
        "runtime:" + handle + ":"
            + actor + ":" + peer;
    for (StatusBarNotification active :
        manager.getActiveNotifications()) {
      if (!prefix.equals(
          active.getTag())) {
        continue;
      }
      String messageId =
          active.getNotification()
              .extras
              .getString(
                  "runtimeMessageId", "");
      // A notification with no runtimeMessageId extra is cancelled as well as one whose message
      // the inbox marks deleted.
      if (messageId.isEmpty()
          || inbox.deleted(
              actor, peer, messageId)) {
        manager.cancel(
            active.getTag(),
            active.getId());
      }
    }
  }

  /**
   * Cancels this peer's stale notifications, then tells in-app listeners which handle, actor and
   * peer changed.
   */
  private void deletionApplied(
      String handle, String actor,
      String peer) {
    cancelDeletedNotifications(handle,
        actor, peer);
    context.sendBroadcast(new Intent(
        ACTION_DELETIONS)
        .setPackage(
            context.getPackageName())
        .putExtra(EXTRA_HANDLE, handle)
        .putExtra(EXTRA_ACTOR, actor)
        .putExtra(EXTRA_CUSTOMER, peer));
  }

  public String request(String method,
                        String url, String body,
                        String handle,
                        boolean retryable)
      throws Exception {
    // Validation happens before parsing, so only URLs accepted by validateUrl reach the path
    // checks.
    backgroundOnly();
    session.require(handle);
    validateUrl(url);
    URL parsed = new URL(url);
    String path = parsed.getPath();
    // For example, POST /api/support-chat/customers/7/messages/image makes messages and send true.
    // GET /api/support-chat/customers makes conversationList true. A path ending
    // /customers/7/messages/delete matches deletion whatever the method.
    boolean messages = path.matches(
        "/api/(customer-chat/messages|"
            + "support-chat/customers/[0-9]+/messages)"
            + "(/image)?");
    boolean send = "POST"
        .equalsIgnoreCase(method)
        && messages;
    boolean conversationList = "GET"
        .equalsIgnoreCase(method)
        && path.equals(
            "/api/support-chat/customers");
    boolean deletion = path.matches(
        "/api/support-chat/customers/[0-9]+"
            + "/messages/delete");
    String actor = actor();
    try {
      // The feed is synced before the call, so a send or read starts from up-to-date deletions,
      // and again after it.
      if (messages || conversationList) {
        syncDeletions(handle);
      }
      String replayBody = body;
      if (send) {
        session.access(handle);
      }
      // The actor is read again after the access call, and that value is the one used for the
      // inbox, filtering and error handling from here on.
      actor = actor();
      // This cursor is saved so that, after the second sync, the code can tell whether new
      // deletions arrived during the request.
      String pendingCursor =
          inbox.deletionCursor(actor);
      if (send) {
        // A send transmits the payload returned by inbox.chatPayload instead of the caller's body.
        // The original body is still used for chatConfirmed and chatDeleted.
        replayBody = inbox.chatPayload(
            actor, url, body);
      }
      String response =
          session.request(method, url,
              replayBody, handle,
              retryable);
      session.require(handle);
      if (deletion) {
        JSONObject result =
            new JSONObject(response);
        if (!result.getBoolean("ok")) {
          throw new IOException(
              "Deletion not confirmed");
        }
        JSONObject event =
            result.getJSONObject("event");
        // For /api/support-chat/customers/7/messages/delete, split("/") gives "", "api",
        // "support-chat", "customers", "7", so index 4 is the customer id.
        String customerId =
            path.split("/")[4];
        JSONObject request =
            new JSONObject(body);
        // The body's messageId is compared when present, otherwise its throughId, against the same
        // field of the confirmed event.
        String scopeField =
            request.has("messageId")
                ? "messageId"
                : "throughId";
        if (!customerId.equals(
                event.getString("customerId"))
            || !request.getString(
                scopeField).equals(
                event.getString(scopeField))) {
          throw new IOException(
              "Deletion response scope mismatch");
        }
        synchronized (this) {
          session.require(handle);
          // The single event is applied at the current cursor, so the feed position is not moved
          // by a direct deletion.
          inbox.applyDeletions(
              actor,
              new JSONArray().put(event),
              inbox.deletionCursor(actor));
          deletionApplied(handle, actor,
              customerId);
        }
      }
      if (send) {
        // The send response must parse as a JSON array. Otherwise it throws before the inbox marks
        // the message confirmed.
        new JSONArray(response);
        inbox.chatConfirmed(
            actor, url, body);
      }
      if (messages || conversationList) {
        syncDeletions(handle);
      }
      if (messages) {
        // The peer for a customer is the actor without its 9-character "customer:" prefix
        // (customer:42 gives 42). For staff it is path segment 4.
        response = filterMessages(
            handle,
            actor.startsWith("customer:")
                ? actor.substring(9)
                : path.split("/")[4],
            new JSONArray(response))
            .toString();
      }
      // Rows are rewritten only when the second sync moved the cursor. Any row whose id is a
      // deletion peer then has its preview cleared.
      if (conversationList
          && !pendingCursor.equals(
              inbox.deletionCursor(
                  actor))) {
        JSONArray rows =
            new JSONArray(response);
        for (int i = 0;
             i < rows.length();
             i++) {
          JSONObject row =
              rows.getJSONObject(i);
          if (inbox
              .deletionPeers(actor)
              .contains(
                  row.optString("id"))) {
            clearCustomerPreview(row);
          }
        }
        response = rows.toString();
      }
      return response;
    } catch (Exception error) {
      // A send rejected as deleted is recorded in the inbox and replaced by MessageDeleted, which
      // drops the original exception. Any other error runs authFailed, which acts only if the
      // session has lost its handle, and is rethrown.
      if (send && isMessageDeleted(error)) {
        inbox.chatDeleted(
            actor, url, body);
        throw new MessageDeleted();
      }
      authFailed(handle, actor);
      throw error;
    }
  }

  /**
   * Changes the row in place: empty preview and time, unread count zero.
   */
  public static void clearCustomerPreview(
      JSONObject row)
      throws JSONException {
    row.put("lastMessagePreview", "");
    row.put("lastMessageAt", "");
    row.put("unreadCustomerCount", 0);
  }

  public String resolveChatMedia(
      String mediaRef, String handle)
      throws Exception {
    backgroundOnly();
    session.require(handle);
    String actor = actor();
    // A reference with no candidate path is refused before any network call.
    if (MediaUrlPolicy.candidatePath(mediaRef)
        .isEmpty()) {
      throw new IOException(
          "Invalid chat image");
    }
    // A fixed resolution is tried first. Only when it is empty is the media policy fetched and
    // passed to resolveVerified. The login is checked again after that fetch.
    String resolved =
        MediaUrlPolicy.resolveFixed(
            mediaRef);
    if (resolved.isEmpty()) {
      resolved =
          MediaUrlPolicy.resolveVerified(
              mediaRef,
              session.request(
                  "GET",
                  ROOT
                      + "/app-runtime/media-policy",
                  null, handle, true));
    }
    if (!matches(handle, actor)) {
      throw
          new RuntimeSession.StaleSession();
    }
    return resolved;
  }

  public byte[] downloadChatImage(
      String mediaRef, String handle,
      int maxBytes)
      throws Exception {
    backgroundOnly();
    // The budget must be between 1 byte and 8 MiB.
    if (maxBytes < 1
        || maxBytes > 8388608) {
      throw new IOException(
          "Invalid image budget");
    }
    session.require(handle);
    String actor = actor();
    String imageUrl =
        resolveChatMedia(mediaRef, handle);
    if (!matches(handle, actor)) {
      throw
          new RuntimeSession.StaleSession();
    }
    HttpURLConnection connection =
        mediaConnection.open(imageUrl);
    try {
      // Redirects are not followed, so an image can only come from the resolved URL. Only a 200 is
      // accepted.
      connection
          .setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(20000);
      connection
          .setRequestMethod("GET");
      connection.setRequestProperty(
          "Accept", "image/*");
      if (!matches(handle, actor)) {
        throw
            new RuntimeSession
                .StaleSession();
      }
      int code =
          connection.getResponseCode();
      if (!matches(handle, actor)) {
        throw
            new RuntimeSession
                .StaleSession();
      }
      if (code != 200) {
        throw new IOException(
            "Image response rejected: "
                + code);
      }
      long declared =
          connection
              .getContentLengthLong();
      // An unknown length is reported as -1 and passes here. The per-chunk check below enforces
      // the real limit.
      if (declared > maxBytes) {
        throw new IOException(
            "Image too large");
      }
      ByteArrayOutputStream bytes =
          new ByteArrayOutputStream();
      try (InputStream input =
          connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read =
            input.read(buffer)) != -1) {
          // An interrupted thread is treated like a changed login, so a cancelled download stops
          // at the next chunk.
          if (Thread.currentThread()
                  .isInterrupted()
              || !matches(handle, actor)) {
            throw
                new RuntimeSession
                    .StaleSession();
          }
          // Written as read > max - size to avoid adding. For example, with max 100, 96 bytes held
          // and 8 read, 8 > 4 throws.
          if (read
              > maxBytes
              - bytes.size()) {
            throw new IOException(
                "Image too large");
          }
          bytes.write(buffer, 0, read);
        }
      }
      if (!matches(handle, actor)) {
        throw
            new RuntimeSession.StaleSession();
      }
      return bytes.toByteArray();
    } finally {
      connection.disconnect();
    }
  }

  public byte[] downloadBytes(String url,
                              String handle,
                              int maxBytes)
      throws Exception {
    backgroundOnly();
    validateUrl(url);
    // The budget must be between 1 byte and 64 MiB, and the URL must pass validateUrl.
    if (maxBytes < 1
        || maxBytes > 67108864) {
      throw new IOException(
          "Invalid binary response budget");
    }
    session.require(handle);
    String actor = actor();
    try {
      String token =
          session.access(handle).access;
      session.require(handle);
      if (!matches(handle, actor)) {
        throw
            new RuntimeSession
                .StaleSession();
      }
      // One retry with a renewed token after a 401.
      for (int attempt = 0;
           attempt < 2;
           attempt++) {
        session.require(handle);
        if (!matches(handle, actor)) {
          throw
              new RuntimeSession
                  .StaleSession();
        }
        HttpURLConnection connection =
            (HttpURLConnection)
                new URL(url)
                    .openConnection();
        try {
          connection
              .setInstanceFollowRedirects(
                  false);
          connection.setConnectTimeout(15000);
          connection
              .setReadTimeout(45000);
          connection
              .setRequestMethod("GET");
          connection.setRequestProperty(
              "Accept", "*/*");
          connection.setRequestProperty(
              "Authorization",
              "Bearer " + token);
          int code =
              connection.getResponseCode();
          session.require(handle);
          if (!matches(handle, actor)) {
            throw
                new RuntimeSession
                    .StaleSession();
          }
          // A 401 on the first attempt renews the rejected token and retries once. A 401 on the
          // second attempt rejects that token too and throws AuthFailure.
          if (code == 401) {
            if (attempt != 0) {
              session.rejectAccess(
                  handle, token);
              throw
                  new RuntimeSession
                      .AuthFailure();
            }
            token =
                session.renewRejected(
                    handle, token).access;
            continue;
          }
          // Any non-2xx status throws HttpFailure. getContentLength is -1 when unknown, and then
          // only the chunk check limits the size.
          if (code < 200 || code >= 300) {
            throw new RuntimeSession
                .HttpFailure(code,
                    "Binary download rejected");
          }
          if (connection
                  .getContentLength()
              > maxBytes) {
            throw new IOException(
                "Response too large");
          }
          ByteArrayOutputStream bytes =
              new ByteArrayOutputStream();
          try (InputStream input =
              connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read =
                input.read(buffer)) != -1) {
              session.require(handle);
              if (!matches(handle, actor)) {
                throw
                    new RuntimeSession
                        .StaleSession();
              }
              if (read
                  > maxBytes
                  - bytes.size()) {
                throw new IOException(
                    "Response too large");
              }
              bytes.write(
                  buffer, 0, read);
            }
          }
          session.require(handle);
          if (!matches(handle, actor)) {
            throw
                new RuntimeSession
                    .StaleSession();
          }
          return bytes.toByteArray();
        } finally {
          connection.disconnect();
        }
      }
      throw new RuntimeSession.AuthFailure();
    } catch (Exception error) {
      // Every failure, including size and stale-login errors, goes through authFailed before being
      // rethrown. authFailed changes nothing while a handle still exists.
      authFailed(handle, actor);
      throw error;
    }
  }

  public void ensureReceiving() {
    // Does nothing without a login. From API 26 the service is started as a foreground service. A
    // RuntimeException from the start call is logged, not thrown.
    if (sessionHandle().isEmpty()) {
      return;
    }
    Intent service = new Intent(
        context, ChatReceivingService.class);
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        context.startForegroundService(
            service);
      } else {
        context.startService(service);
      }
    } catch (RuntimeException error) {
      Log.w("AppRuntime",
          "Foreground receiver not permitted in current lifecycle", error);
    }
  }

  public void setForeground(
      boolean value) {
    foreground = value;
    if (!value) {
      visiblePeer = "";
    }
  }

  public void setVisiblePeer(String id) {
    // Null is stored as "", so readers never see null.
    visiblePeer = id == null ? "" : id;
  }

  void signal(String action,
              String handle, String actor) {
    context.sendBroadcast(
        new Intent(action)
            .setPackage(
                context.getPackageName())
            .putExtra(EXTRA_HANDLE, handle)
            .putExtra(EXTRA_ACTOR, actor));
  }

  /**
   * Cancels the live receiver's connections first, then stops the service, then cancels every
   * notification tagged "runtime:", whatever its handle.
   */
  private void cancelReceiving() {
    ChatReceivingService current = receiver;
    if (current != null) {
      current.cancelConnections();
    }
    context.stopService(new Intent(context,
        ChatReceivingService.class));
    NotificationManager manager =
        (NotificationManager) context
            .getSystemService(
                Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification active :
        manager.getActiveNotifications()) {
      if (active.getTag() != null
          && active.getTag()
              .startsWith("runtime:")) {
        manager.cancel(
            active.getTag(),
            active.getId());
      }
    }
  }

  /**
   * Acts only when the failure left the session with no handle: it stops receiving and broadcasts
   * ACTION_AUTH with the failed handle and actor.
   */
  private synchronized void authFailed(
      String handle, String actor) {
    if (sessionHandle().isEmpty()) {
      cancelReceiving();
      signal(ACTION_AUTH, handle, actor);
    }
  }

  /**
   * Disconnects on the cleanup thread so the caller does not block. The call waits behind any
   * logout already queued there.
   */
  void cancelHttp(
      HttpURLConnection connection) {
    cleanup.execute(
        connection::disconnect);
  }

  static void backgroundOnly() {
    // Looper.myLooper() is null on plain threads, so only the main thread is refused.
    if (Looper.myLooper()
        == Looper.getMainLooper()) {
      throw new IllegalStateException(
          "Runtime network must run off main thread");
    }
  }

  static void validateUrl(String url)
      throws Exception {
    URI parsed = new URI(url);
    String path = parsed.getRawPath();
    // Requires https, the fixed host, no port or 443, a raw path under /api/ with no percent signs
    // or backslashes that normalize leaves unchanged, and no user info or fragment. For example,
    // /api/a/../b normalizes to /api/b and is refused.
    if (!"https"
        .equals(parsed.getScheme())
        || !"chat-backend.example".equals(
            parsed.getHost())
        || (parsed.getPort() != -1
            && parsed.getPort() != 443)
        || path == null
        || !path.startsWith("/api/")
        || path.contains("%")
        || path.contains("\\")
        || !path.equals(
            parsed.normalize()
                .getRawPath())
        || parsed.getUserInfo() != null
        || parsed.getRawFragment() != null) {
      throw new IOException(
          "Untrusted runtime URL");
    }
  }

  private RuntimeSession.Tokens rotate(
      String operation, String body,
      String bearer) throws Exception {
    // The third argument becomes the bearer token. A 401 becomes AuthFailure, any other status of
    // 400 or more becomes HttpFailure carrying the body, and anything else is parsed into tokens.
    RuntimeSession.Response response =
        http("POST",
            ROOT + "/app-runtime/" + operation,
            body, bearer);
    if (response.code == 401) {
      throw
          new RuntimeSession
              .AuthFailure();
    }
    if (response.code >= 400) {
      throw new RuntimeSession.HttpFailure(
          response.code, response.body);
    }
    return CredentialStore.tokens(
        new JSONObject(response.body));
  }

  /**
   * Static and session-free. It returns the status and body even for error codes, so callers must
   * check the code themselves.
   */
  static RuntimeSession.Response http(
      String method, String url,
      String body, String token)
      throws Exception {
    backgroundOnly();
    validateUrl(url);
    HttpURLConnection connection =
        (HttpURLConnection)
            new URL(url).openConnection();
    try {
      connection
          .setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(25000);
      connection.setRequestMethod(method);
      connection.setRequestProperty(
          "Accept", "application/json");
      if (token != null
          && !token.isEmpty()) {
        connection.setRequestProperty(
            "Authorization",
            "Bearer " + token);
      }
      // The body is written as UTF-8 with a fixed length. A null body sends no body and no
      // Content-Type.
      if (body != null) {
        byte[] bytes =
            body.getBytes("UTF-8");
        connection.setDoOutput(true);
        connection.setRequestProperty(
            "Content-Type",
            "application/json; charset=utf-8");
        connection
            .setFixedLengthStreamingMode(
                bytes.length);
        try (OutputStream output =
            connection.getOutputStream()) {
          output.write(bytes);
        }
      }
      int code =
          connection.getResponseCode();
      // Status 400 and above is read from the error stream. That stream may be null, which leaves
      // the body empty.
      InputStream stream =
          code >= 400
              ? connection.getErrorStream()
              : connection.getInputStream();
      ByteArrayOutputStream bytes =
          new ByteArrayOutputStream();
      if (stream != null) {
        try (InputStream input = stream) {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = input.read(buffer))
              != -1) {
            // The response is capped at 16 MiB, checked before each chunk is added.
            if (bytes.size() + read
                > 16 * 1024 * 1024) {
              throw
                  new IOException(
                      "Response too large");
            }
            bytes.write(buffer, 0, read);
          }
        }
      }
      return new RuntimeSession.Response(
          code, new String(
              bytes.toByteArray(), "UTF-8"));
    } finally {
      connection.disconnect();
    }
  }

  boolean matches(String handle,
                  String actor) {
    // An empty handle never matches, even when the session is also empty.
    return !handle.isEmpty()
        && handle.equals(sessionHandle())
        && actor.equals(actor());
  }

  /**
   * Returns an unconnected request for the kind's event stream; the caller connects and reads it.
   * A failed access lookup runs authFailed and rethrows. The URL is built from ROOT and is not
   * passed through validateUrl.
   */
  HttpURLConnection openEvents(
      String handle) throws Exception {
    backgroundOnly();
    RuntimeSession.Tokens token;
    try {
      token =
          session.access(handle);
    } catch (Exception error) {
      authFailed(handle, actor());
      throw error;
    }
    session.require(handle);
    HttpURLConnection connection =
        (HttpURLConnection)
            new URL(ROOT +
                (kind().equals("staff")
                    ? "/support-chat/events"
                    : "/customer-chat/events"))
                .openConnection();
    connection.setInstanceFollowRedirects(
        false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(45000);
    connection.setRequestProperty(
        "Accept", "text/event-stream");
    connection.setRequestProperty(
        "Authorization",
        "Bearer " + token.access);
    return connection;
  }
}
