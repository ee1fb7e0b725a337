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

  @Before public void startHost() throws Exception {
    AndroidKeyStoreProvider.install();
    server = BackendServer.start();
    server.reset();
    app = RuntimeEnvironment.getApplication();
    forgetRuntime();
  }

  @After public void stopRuntime() throws Exception {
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
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
    }
    return out;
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
