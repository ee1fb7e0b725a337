/*
 * Scroll container for a chat message list that either stays pinned to the newest message or holds
 * the reader's place when content changes. Touch, accessibility and key input mark a user scroll.
 * onScrollChanged snapshots the position through remember() only during a user scroll, and only
 * while sizes match the last snapshot; other scrolls request a layout. onLayout then re-applies
 * the position: the bottom when following, otherwise the remembered anchor child's top minus its
 * offset, or else the saved Y. Callers bracket list changes with beginMessagesUpdate and
 * endMessagesUpdate.
 */
package com.mivemex.loan.runtime;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ChatViewport extends ScrollView {
    /**
     * Whether the view sticks to the bottom. A drag past touch slop clears it, and it is
     * recomputed from the 72 dp proximity rule on release and during user scrolls.
     */
    private boolean following = true;
    private TextView newMessages;
    /**
     * restoring mutes onScrollChanged during programmatic scrollTo calls. updating mutes it from
     * beginMessagesUpdate until the next onLayout.
     */
    private boolean updating, restoring, pointerDown, userScrolling;
    /**
     * Snapshot written by remember(). The stable sizes reveal a pending relayout, savedY is the
     * fallback position, and anchorOffset is the anchor's top relative to savedY.
     */
    private int stableHeight, stableContentHeight, savedY, anchorOffset;
    private View anchor;
    private Object anchorTag;
    private float downY;
    private final Runnable finishUserScroll = () -> userScrolling = false;

    public ChatViewport(Context context) { super(context); }

    /**
     * Keeps userScrolling true until 180 ms after the last input, so the scroll that settles after
     * release still counts as the user's. While a finger is down no timer runs; ACTION_UP starts
     * it.
     */
    private void extendUserScroll() {
        removeCallbacks(finishUserScroll);
        if (!pointerDown) postDelayed(finishUserScroll, 180);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointerDown = true;
            userScrolling = true;
            downY = event.getY();
            removeCallbacks(finishUserScroll);
        }
        // Only a drag beyond touch slop unpins the view; a tap leaves following alone until
        // release.
        if (action == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
            following = false;
        boolean consumed = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pointerDown = false;
            // Example at density 2: dp(72) is 144 px. With content 3000, viewport 1000 and no
            // padding, bottom() is 2000, so scrollY 1900 (gap 100) follows and scrollY 1800 (gap
            // 200) does not.
            following = bottom() - getScrollY() <= dp(72);
            remember();
            extendUserScroll();
        }
        return consumed;
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                || action == android.R.id.accessibilityActionScrollUp
                || action == android.R.id.accessibilityActionScrollDown) userScrolling = true;
        boolean handled = super.performAccessibilityAction(action, args);
        extendUserScroll();
        return handled;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                || keyCode == KeyEvent.KEYCODE_MOVE_HOME || keyCode == KeyEvent.KEYCODE_MOVE_END) userScrolling = true;
        boolean handled = super.onKeyDown(keyCode, event);
        extendUserScroll();
        return handled;
    }

    public void restoreReadingPosition(int y) {
        restoring = true;
        scrollTo(0, y);
        restoring = false;
        following = bottom() - getScrollY() <= dp(72);
        remember();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(finishUserScroll);
        super.onDetachedFromWindow();
    }

    public View withNewMessageHint() {
        FrameLayout root = new FrameLayout(getContext());
        root.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        newMessages = new TextView(getContext());
        newMessages.setText("有新消息 · 点击查看");
        newMessages.setTextSize(14);
        newMessages.setTextColor(Color.rgb(7, 94, 70));
        newMessages.setBackgroundColor(Color.rgb(225, 249, 237));
        newMessages.setPadding(dp(14), dp(10), dp(14), dp(10));
        newMessages.setVisibility(View.GONE);
        newMessages.setOnClickListener(view -> jumpToLatest());
        // The hint floats over the lower right corner of the list.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        params.setMargins(dp(8), dp(8), dp(8), dp(8));
        root.addView(newMessages, params);
        return root;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private ViewGroup messages() {
        // Assumes the single scroll child is the ViewGroup that holds one view per message or
        // separator.
        return getChildCount() == 0 ? null : (ViewGroup) getChildAt(0);
    }

    private int contentHeight() {
        return getChildCount() == 0 ? 0 : getChildAt(0).getHeight();
    }

    private int bottom() {
        // Largest scroll offset, clamped to 0 when the content is shorter than the viewport.
        return Math.max(0, contentHeight() - getHeight() + getPaddingTop() + getPaddingBottom());
    }

    public void beginMessagesUpdate() {
        updating = true;
    }

    public void endMessagesUpdate(boolean arrived) {
        // Shows the hint only while the reader is away from the bottom. updating stays set until
        // the layout requested here runs onLayout.
        if (arrived && !following && newMessages != null) newMessages.setVisibility(View.VISIBLE);
        requestLayout();
    }

    public void jumpToLatest() {
        following = true;
        if (newMessages != null) newMessages.setVisibility(View.GONE);
        // restoring keeps this scroll from being recorded. The layout request pins to the bottom
        // again once the new content has its final height.
        restoring = true;
        scrollTo(0, bottom());
        restoring = false;
        requestLayout();
    }

    @Override protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Ignores programmatic scrolls, scrolls during an update, and scrolls while the viewport
        // or content height differs from the last snapshot, leaving the position to the next
        // onLayout.
        if (restoring || updating || getHeight() != stableHeight || contentHeight() != stableContentHeight) return;
        // A non-user scroll with stable sizes triggers a layout, which moves the view back to the
        // bottom or to the anchor.
        if (userScrolling) {
            following = bottom() - getScrollY() <= dp(72);
            remember();
            extendUserScroll();
        } else requestLayout();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Set before super.onLayout because ScrollView may scroll during layout, and those scrolls
        // must not overwrite the snapshot.
        restoring = true;
        super.onLayout(changed, left, top, right, bottom);
        // Nothing moves while a finger is down, so layout never fights the drag.
        if (following && !pointerDown) scrollTo(0, bottom());
        else if (!pointerDown) {
            ViewGroup messages = messages();
            View current = null;
            if (messages != null) for (int index = 0; index < messages.getChildCount(); index++) {
                View child = messages.getChildAt(index);
                // Matching by tag as well as identity keeps the anchor when the list rebuilds
                // views with the same tags. Example: anchor top 1200 with savedY 1250 gives offset
                // -50; if older messages push the anchor to 1800, the view scrolls to 1850.
                if (child == anchor || anchorTag != null && anchorTag.equals(child.getTag())) {
                    current = child;
                    break;
                }
            }
            scrollTo(0, current == null ? savedY : current.getTop() - anchorOffset);
        }
        // Clearing updating here closes the beginMessagesUpdate bracket, and the new snapshot then
        // matches the laid-out sizes.
        updating = false;
        restoring = false;
        remember();
    }

    private void remember() {
        stableHeight = getHeight();
        stableContentHeight = contentHeight();
        savedY = getScrollY();
        // Any snapshot taken while following also hides the new-message hint.
        if (following && newMessages != null) newMessages.setVisibility(View.GONE);
        anchor = null; anchorTag = null;
        ViewGroup children = messages();
        if (children == null) return;
        for (int index = 0; index < children.getChildCount(); index++) {
            View child = children.getChildAt(index);
            // The anchor is the first message child whose bottom lies below the top of the visible
            // area, skipping the older-messages tip and date separators. That makes it the topmost
            // message at least partly on screen.
            if (!"older-tip".equals(child.getTag())
                && !(child.getTag() instanceof String && ((String) child.getTag()).startsWith("date:"))
                && child.getBottom() > savedY + getPaddingTop()) {
                anchor = child; anchorTag = child.getTag(); anchorOffset = child.getTop() - savedY; return;
            }
        }
    }
}
