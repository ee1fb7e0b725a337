/*
 * Lets a chat screen's content make room for the system bars and the soft keyboard, and reports
 * keyboard visibility to an optional callback. Below API 30 it returns the content unchanged and,
 * if a callback is given, infers keyboard visibility on every global layout from how much of the
 * root view the visible window frame leaves uncovered. From API 30 it turns off decor fitting and
 * wraps the content in a full-size FrameLayout. That frame is padded through one shared apply
 * step, both on each inset dispatch and on every frame of an inset animation.
 */
package com.mivemex.loan.runtime;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.FrameLayout;

import java.util.List;

public final class ChatInsets {
  public interface ImeVisibility {
    void changed(boolean visible);
  }

  private ChatInsets() {
  }

  public static View wrap(Activity activity, View content, ImeVisibility keyboard) {
    if (Build.VERSION.SDK_INT < 30) {
      if (keyboard != null) {
        Rect visible = new Rect();
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
          content.getWindowVisibleDisplayFrame(visible);
          int screenHeight = content.getRootView().getHeight();
          // The keyboard counts as shown when the strip below the visible frame exceeds 15% of the
          // root height; e.g. root 2000 px and frame bottom 1400 px gives 600 > 300, so true. This
          // runs on every layout pass, so the callback may receive the same value repeatedly.
          keyboard.changed(screenHeight - visible.bottom > screenHeight * 0.15F);
        });
      }
      return content;
    }
    // Stops the window from fitting content inside the system bars, so the insets reach the root
    // listener and the padding below is the only adjustment.
    activity.getWindow().setDecorFitsSystemWindows(false);
    FrameLayout root = new FrameLayout(activity);
    root.setBackgroundColor(Color.rgb(242, 245, 242));
    root.addView(content, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      apply(root, insets, keyboard);
      // Consuming the insets keeps them from reaching the wrapped content, so it does not pad a
      // second time.
      return WindowInsets.CONSUMED;
    });
    // CONTINUE_ON_SUBTREE also passes the animation on to children. onProgress re-pads on each
    // frame so the bottom edge follows the keyboard while it slides.
    root.setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(
        WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
      @Override
      public WindowInsets onProgress(
          WindowInsets insets, List<WindowInsetsAnimation> runningAnimations) {
        apply(root, insets, keyboard);
        return insets;
      }
    });
    root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View view) {
        // Asks for a fresh inset dispatch once attached, because the listeners were set while the
        // frame had no window.
        view.requestApplyInsets();
      }

      @Override
      public void onViewDetachedFromWindow(View view) {
      }
    });
    return root;
  }

  private static void apply(View root, WindowInsets insets, ImeVisibility keyboard) {
    Insets bars = insets.getInsets(
        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
    Insets ime = insets.getInsets(WindowInsets.Type.ime());
    // The bottom padding takes the larger of the bar and keyboard heights, since the keyboard
    // covers the bar; e.g. bar 48 with keyboard 800 gives 800, and bar 48 with keyboard hidden
    // gives 48.
    root.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
    if (keyboard != null) {
      keyboard.changed(insets.isVisible(WindowInsets.Type.ime()));
    }
  }
}
