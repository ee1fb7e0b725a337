/*
 * A foreground service that keeps one chat session's inbox in step with the server and posts a
 * notification for each newly delivered message. onStartCommand binds the service to the runtime's
 * current session handle and starts two workers. A scheduled worker reconciles the inbox every 30
 * seconds, and a second holds an event stream open and asks for an extra reconciliation whenever a
 * data line arrives. Each reconciliation acknowledges pending messages, fetches and commits inbox
 * pages under the runtime lock, broadcasts the change and then notifies. Nearly every step checks
 * current(handle), so work for a replaced or cancelled handle stops instead of touching the new
 * session.
 */
package com.mivemex.loan.runtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatReceivingService extends Service {
  /**
   * Serves both as the ongoing notification id and as the request code of its PendingIntent.
   */
  private static final int STATUS = 7100;
  private static final String STATUS_CHANNEL = "runtime-status";
  private static final String CHAT_CHANNEL = "runtime-chat";

  private AppRuntime runtime;
  private ScheduledExecutorService sync;
  private ExecutorService hints;
  /**
   * Coalesces event hints, so at most one hint-triggered sync waits on the executor at a time.
   */
  private final AtomicBoolean syncHintPending = new AtomicBoolean();
  /**
   * Kept so that stopWorkers, on another thread, can cancel a blocking read on this connection.
   */
  private volatile HttpURLConnection eventConnection;
  /**
   * The handle the running workers belong to; empty means none. It is volatile because worker
   * threads read it through current.
   */
  private volatile String active = "";
  private volatile boolean destroyed;

  @Override public void onCreate() {
    super.onCreate();
    runtime = AppRuntime.get(this);
    // Registers this instance with the runtime; onDestroy clears the link only if it still points
    // here.
    runtime.receiver = this;
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) {
      notificationManager.createNotificationChannel(new NotificationChannel(
          STATUS_CHANNEL, "消息接收状态", NotificationManager.IMPORTANCE_LOW));
      notificationManager.createNotificationChannel(new NotificationChannel(
          CHAT_CHANNEL, "聊天消息", NotificationManager.IMPORTANCE_HIGH));
    }
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent open = launch == null ? null : PendingIntent.getActivity(
        this, STATUS, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = builder(STATUS_CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle("聊天消息接收中")
        .setContentText("实时连接与30秒补查；系统强停或省电可能中断")
        .setContentIntent(open)
        .setOngoing(true)
        .build();
    // From API 34 on, a foreground service must state its type when it starts.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(STATUS, notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    } else {
      startForeground(STATUS, notification);
    }
  }

  /**
   * A repeat start with the same handle leaves the running workers alone, while a new handle tears
   * down the old workers and starts fresh ones.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String handle = runtime.sessionHandle();
    // With no session there is nothing to receive, so the service stops itself.
    if (handle.isEmpty()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!handle.equals(active)) {
      stopWorkers();
      active = handle;
      // Resets the flag that cancelConnections may have set, so current can pass for the new
      // handle.
      destroyed = false;
      // Cleared because a hint queued on the old executor may have been dropped by shutdownNow
      // before its finally block ran.
      syncHintPending.set(false);
      sync = Executors.newSingleThreadScheduledExecutor();
      hints = Executors.newSingleThreadExecutor();
      // A zero initial delay gives an immediate first sync, and a fixed delay means a slow run
      // pushes the next one back.
      sync.scheduleWithFixedDelay(
          () -> synchronizeInbox(handle), 0, 30, TimeUnit.SECONDS);
      hints.submit(() -> eventHints(handle));
    }
    return START_NOT_STICKY;
  }

  private Notification.Builder builder(String channel) {
    return Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, channel) : new Notification.Builder(this);
  }

  /**
   * True only while the service is not destroyed and the handle is both the one the workers were
   * started for and the runtime's live session. It is rechecked around each blocking step because
   * any of these can change meanwhile.
   */
  private boolean current(String handle) {
    return !destroyed && handle.equals(active) && handle.equals(runtime.sessionHandle());
  }

  private void requestSync(String handle) {
    // Hint syncs run on the same single thread as the periodic task, so the two never overlap.
    ScheduledExecutorService executor = sync;
    if (!current(handle) || executor == null || executor.isShutdown()) return;
    // Only the first hint since the last hint run is queued, and later data lines are dropped
    // until it finishes, since one sync pulls everything pending.
    if (syncHintPending.compareAndSet(false, true)) {
      try {
        executor.execute(() -> {
          try {
            synchronizeInbox(handle);
          } finally {
            syncHintPending.set(false);
          }
        });
      } catch (RejectedExecutionException ignored) {
        // The executor was shut down between the check and execute, so the flag is reset rather
        // than left set.
        syncHintPending.set(false);
      }
    }
  }

  private void synchronizeInbox(String handle) {
    if (!current(handle)) return;
    try {
      runtime.syncDeletions(handle);
      // At most 10 pages are read per call; anything left waits for the next hint or 30-second
      // pass.
      for (int page = 0; page < 10 && current(handle); page++) {
        RuntimeSession.State initial = runtime.session.snapshot();
        if (initial == null) return;
        // Flushes acknowledgements still pending from earlier runs before fetching.
        if (initial.tokens != null) ack(handle, initial.actor, initial.tokens.sessionId);
        JSONObject result = new JSONObject(runtime.request(
            "GET", AppRuntime.ROOT + "/app-runtime/inbox", null, handle, true));
        runtime.syncDeletions(handle);
        // Taking the runtime lock serialises the commit with other code that locks the runtime,
        // and makes the identity check below see the session as it is at commit time.
        synchronized (runtime) {
          if (!current(handle)) return;
          RuntimeSession.State latest = runtime.session.snapshot();
          // The page must belong to the session still live now; if the actor or session changed
          // during the request, throwing discards the page and ends this run.
          if (latest == null || latest.tokens == null
              || !latest.actor.equals(result.getString("actor"))
              || !latest.tokens.sessionId.equals(result.getString("sessionId"))) {
            throw new IOException("Inbox identity mismatch");
          }
          runtime.inbox.commit(latest.actor, latest.tokens.sessionId,
              result.getJSONArray("messages"));
          runtime.signal(AppRuntime.ACTION_SYNC, handle, latest.actor);
        }
        RuntimeSession.State current = runtime.session.snapshot();
        if (current == null || !current(handle)) return;
        ack(handle, current.actor, current.tokens.sessionId);
        deliverNotifications(handle, current.actor);
        // A missing hasMore counts as false and ends the loop.
        if (!result.optBoolean("hasMore")) break;
      }
    } catch (Exception ignored) {
      // Realtime remains active; the next 30-second reconciliation retries.
    }
  }

  private void ack(String handle, String actor, String sessionId) throws Exception {
    JSONArray ids = runtime.inbox.pendingAcks(actor, sessionId);
    // Skips the network call when nothing is pending.
    if (ids.length() > 0 && current(handle)) ackBatch(handle, actor, sessionId, ids);
  }

  private void ackBatch(String handle, String actor, String sessionId, JSONArray ids)
      throws Exception {
    if (!current(handle)) return;
    try {
      runtime.request("POST", AppRuntime.ROOT + "/app-runtime/ack",
          new JSONObject().put("messageIds", ids).toString(), handle, false);
    } catch (RuntimeSession.HttpFailure failure) {
      // Errors other than 403 propagate and abort the sync run, leaving the ids pending for the
      // next pass.
      if (failure.code != 403) throw failure;
      // A rejected batch is split until single ids remain; those are then marked acknowledged.
      if (ids.length() > 1) {
        // E.g. 5 ids split into 2 and 3, and each half splits again on another 403, so a batch of
        // n ids can cost up to 2n-1 requests.
        int midpoint = ids.length() / 2;
        JSONArray first = new JSONArray();
        JSONArray second = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
          (i < midpoint ? first : second).put(ids.getString(i));
        }
        ackBatch(handle, actor, sessionId, first);
        ackBatch(handle, actor, sessionId, second);
        return;
      }
    }
    // Reached on success, or when a single id was rejected with 403; either way the ids are marked
    // so they are not sent again.
    synchronized (runtime) {
      if (current(handle)) runtime.inbox.acknowledged(actor, sessionId, ids);
    }
  }

  private void deliverNotifications(String handle, String actor) throws Exception {
    Set<String> visibleCustomers = new HashSet<>();
    // A customer actor sees only their own conversation; other actors fetch the list of customers
    // they can see, outside the lock because it is a network call.
    if (actor.startsWith("customer:")) {
      visibleCustomers.add(actor.substring("customer:".length()));
    } else {
      JSONArray customers = new JSONArray(runtime.request(
          "GET", AppRuntime.ROOT + "/support-chat/customers", null, handle, true));
      for (int i = 0; i < customers.length(); i++) {
        visibleCustomers.add(customers.getJSONObject(i).getString("id"));
      }
    }
    synchronized (runtime) {
      // The actor may have changed during the fetch, and notifying then would surface the previous
      // account's messages.
      if (!current(handle) || !actor.equals(runtime.actor())) return;
      for (JSONObject message : runtime.inbox.pendingNotifications(actor, visibleCustomers)) {
        // Only messages whose notification step returned true are marked, so ones blocked, e.g. by
        // disabled notifications, are tried again next run.
        if (notifyMessage(handle, actor, message)) {
          runtime.inbox.notified(actor, message.getString("id"));
        }
      }
    }
  }

  /**
   * Returns true when the message needs no further notification (posted, deleted or already on
   * screen) and false when it should be tried again later.
   */
  private boolean notifyMessage(String handle, String actor, JSONObject message)
      throws Exception {
    String customer = message.getString("customerId");
    if (!current(handle) || !actor.equals(runtime.actor())) return false;
    if (runtime.inbox.deleted(actor, customer, message.getString("id"))) return true;
    // The chat with this customer is open in the foreground, so no alert is raised.
    if (runtime.foreground && customer.equals(runtime.visiblePeer)) return true;
    NotificationManager notifications =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 24 && !notifications.areNotificationsEnabled()) return false;
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch == null) return false;
    // A distinct data URI per handle and customer keeps these request-code-0 PendingIntents from
    // overwriting each other's extras under FLAG_UPDATE_CURRENT.
    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .setData(Uri.parse("runtime-chat://" + handle + "/" + customer));
    launch.putExtra(AppRuntime.EXTRA_HANDLE, handle).putExtra(AppRuntime.EXTRA_ACTOR, actor)
        .putExtra(AppRuntime.EXTRA_CUSTOMER, customer);
    PendingIntent open = PendingIntent.getActivity(this, 0, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Bundle extras = new Bundle();
    extras.putString("runtimeMessageId", message.getString("id"));
    Notification notification = builder(CHAT_CHANNEL)
        .addExtras(extras)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(message.optString("senderName", "新消息"))
        .setContentText(message.optString("body").isEmpty()
            ? "收到图片" : message.optString("body"))
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setDefaults(Notification.DEFAULT_SOUND)
        .setContentIntent(open)
        .setAutoCancel(true)
        .build();
    try {
      // The tag is per handle, actor and customer with a fixed id of 1, so a newer message from
      // the same customer replaces the older notification instead of stacking.
      notifications.notify("runtime:" + handle + ":" + actor + ":" + customer, 1, notification);
      return true;
    } catch (SecurityException suppressedByPlatform) {
      // The platform refused the post, so returning false keeps the message pending.
      return false;
    }
  }

  /**
   * Any data line triggers a sync; other lines only reset the backoff.
   */
  private void eventHints(String handle) {
    int delay = 1;
    while (current(handle) && !Thread.currentThread().isInterrupted()) {
      try {
        eventConnection = runtime.openEvents(handle);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            eventConnection.getInputStream(), "UTF-8"))) {
          String line;
          while (current(handle) && (line = reader.readLine()) != null) {
            if (line.startsWith("data:")) requestSync(handle);
            // Any line received shows the stream is live, so the backoff restarts at 1 second.
            delay = 1;
          }
        }
      } catch (Exception ignored) {
        // Reconnect after a backoff bounded at 30 seconds.
      } finally {
        // Read once into a local, because stopWorkers reads and cancels the same field from
        // another thread.
        HttpURLConnection connection = eventConnection;
        if (connection != null) connection.disconnect();
        eventConnection = null;
      }
      try {
        Thread.sleep(delay * 1000L);
      } catch (InterruptedException stop) {
        Thread.currentThread().interrupt();
        return;
      }
      // The delay doubles on each pass, 1, 2, 4, 8, 16, then 30 seconds, and also applies after
      // the stream ends cleanly.
      delay = Math.min(30, delay * 2);
    }
  }

  /**
   * Cancels the open event connection first so the blocked read in eventHints fails, then
   * shutdownNow interrupts both executors.
   */
  private void stopWorkers() {
    HttpURLConnection connection = eventConnection;
    if (connection != null) runtime.cancelHttp(connection);
    if (sync != null) sync.shutdownNow();
    if (hints != null) hints.shutdownNow();
  }

  /**
   * Marking the service destroyed and clearing active makes every current check fail at once,
   * including in work already running.
   */
  void cancelConnections() {
    destroyed = true;
    active = "";
    stopWorkers();
  }

  @Override public void onDestroy() {
    cancelConnections();
    // Clears the registration only if no newer instance has replaced it.
    if (runtime.receiver == this) runtime.receiver = null;
    stopForeground(true);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent ignored) {
    // The service is started, not bound, so binding returns null.
    return null;
  }
}
