/*
 * The host side of the start command: it installs the key store stand-in, starts the stand-in
 * server, opens the app as a launcher does (the package's launch intent) under Robolectric and
 * prints the texts on screen. -Dtoken=... types a login token and signs in; -Dmessage=... then
 * sends that message. Without -Dtoken it prints a token the stand-in server accepts.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    AndroidKeyStoreProvider.install();
    BackendServer server = BackendServer.start();
    Application app = RuntimeEnvironment.getApplication();
    boolean staff = app.getPackageName().endsWith(".support");
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
        .asSubclass(Activity.class), launch).setup().get();
    View root = activity.getWindow().getDecorView();
    print(app.getPackageName(), root);
    String token = System.getProperty("token", "");
    if (token.isEmpty()) {
      System.out.println("token: " + server.legacyToken(staff ? "userId" : "customerId", 42));
      return;
    }
    ((EditText) first(root, EditText.class)).setText(token);
    ((Button) first(root, Button.class)).performClick();
    settle();
    String message = System.getProperty("message", "");
    if (!message.isEmpty()) {
      ((EditText) first(root, EditText.class)).setText(message);
      clickText(root, "发送");
      settle();
    }
    print(app.getPackageName(), root);
  }

  private static void settle() throws Exception {
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(30);
    }
  }

  private static void print(String name, View root) {
    StringBuilder out = new StringBuilder("[" + name + "]");
    collect(root, out);
    System.out.println(out);
  }

  private static void collect(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).length() > 0) out.append("\n  ").append(((TextView) view).getText());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
  }

  private static View first(View view, Class<?> type) {
    if (type.isInstance(view)) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = first(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static boolean clickText(View view, String text) {
    if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view.performClick();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
    }
    return false;
  }
}
