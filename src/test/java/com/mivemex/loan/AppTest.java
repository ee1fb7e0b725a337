package com.mivemex.loan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.mivemex.loan.runtime.AppRuntime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;
import standin.BackendServer;

/** Runs each test against the stand-ins of stubs/, with a fresh runtime and server state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected BackendServer server;
  protected Application app;
  protected org.robolectric.android.controller.ActivityController<MainActivity> screen;
  private org.robolectric.android.controller.ServiceController<com.mivemex.loan.runtime.ChatReceivingService> receiving;

  @Before public void startHost() throws Exception {
    AndroidKeyStoreProvider.install();
    server = BackendServer.start();
    server.reset();
    app = RuntimeEnvironment.getApplication();
    forgetRuntime();
  }

  @After public void stopRuntime() throws Exception {
    if (receiving != null) receiving.destroy();
    forgetRuntime();
  }

  /** AppRuntime is a process singleton; each test is a new process start. */
  private static void forgetRuntime() throws Exception {
    Field instance = AppRuntime.class.getDeclaredField("instance");
    instance.setAccessible(true);
    AppRuntime runtime = (AppRuntime) instance.get(null);
    if (runtime != null) runtime.setForeground(false);
    instance.set(null, null);
  }

  /** Lets the worker threads and the main looper run until the condition holds. */
  protected static void waitFor(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    throw new AssertionError("condition not reached");
  }

  /** Signs in the other side directly at the server: kind "staff" or "customer", returns its access token. */
  protected String signInAt(String kind, long id) throws Exception {
    String token = server.legacyToken(kind.equals("staff") ? "userId" : "customerId", id);
    return new org.json.JSONObject(call("POST", "/app-runtime/exchange", "{\"kind\":\"" + kind
        + "\",\"deviceId\":\"d\",\"requestId\":\"" + java.util.UUID.randomUUID() + "\"}", token)).getString("accessToken");
  }

  /** A plain HTTPS call to the chat API, as the other side's app makes it. */
  protected static String call(String method, String path, String body, String bearer) throws Exception {
    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(AppRuntime.ROOT + path).openConnection();
    connection.setRequestMethod(method);
    connection.setRequestProperty("Authorization", "Bearer " + bearer);
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes("UTF-8"));
    }
    int code = connection.getResponseCode();
    String text = new String((code >= 400 ? connection.getErrorStream() : connection.getInputStream()).readAllBytes(), "UTF-8");
    if (code >= 400) throw new java.io.IOException(code + " " + text);
    return text;
  }

  /** Runs a runtime call off the main thread, as the app does. */
  protected static <T> T off(java.util.concurrent.Callable<T> call) throws Exception {
    java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
    new Thread(task).start();
    try {
      return task.get();
    } catch (java.util.concurrent.ExecutionException error) {
      throw (Exception) error.getCause();
    }
  }

  protected static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) return out;
    if (view instanceof TextView && !(view instanceof android.widget.EditText) && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
    }
    return out;
  }

  protected MainActivity launch() {
    return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  protected MainActivity launch(android.content.Intent intent) {
    screen = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup();
    return screen.get();
  }

  /** Runs the service the app asked the system to start (ensureReceiving), until its event stream is open. */
  protected void runStartedService() throws Exception {
    android.content.Intent started = shadowOf(app).getNextStartedService();
    receiving = org.robolectric.Robolectric.buildService(com.mivemex.loan.runtime.ChatReceivingService.class, started);
    receiving.create().startCommand(0, 1);
    waitFor(server::listening);
  }

  /** The chat notifications posted by the app. */
  protected android.service.notification.StatusBarNotification[] chatNotifications() {
    return java.util.Arrays.stream(app.getSystemService(android.app.NotificationManager.class).getActiveNotifications())
        .filter(posted -> posted.getTag() != null && posted.getTag().startsWith("runtime:"))
        .toArray(android.service.notification.StatusBarNotification[]::new);
  }

  /** Launches the app, signs in with a token of this build's kind for the given id and waits for the signed-in screen. */
  protected MainActivity signedIn(long id) throws Exception {
    MainActivity activity = launch();
    View root = activity.getWindow().getDecorView();
    find(root, android.widget.EditText.class, null).setText(server.legacyToken(
        app.getPackageName().endsWith(".support") ? "userId" : "customerId", id));
    find(root, android.widget.Button.class, "登录").performClick();
    waitFor(() -> find(root, android.widget.Button.class, "退出登录") != null);
    return activity;
  }

  protected static <T extends View> T find(View root, Class<T> type, String text) {
    if (type.isInstance(root) && (text == null || !(root instanceof TextView) || ((TextView) root).getText().toString().contains(text))) return type.cast(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type, text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
