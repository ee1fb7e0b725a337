/*
 * The app's start. Signed out it asks for a login token; signed in it shows the chat with support
 * (customer build) or the conversation list and each customer's chat (staff build, package suffix
 * ".support"). Every runtime call runs on one worker thread, and results return to the UI thread.
 * While shown it keeps the background receiver running and tells the runtime which chat is on
 * screen, so that chat's messages raise no notification.
 */
package com.mivemex.loan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivemex.loan.customer.VideoProofActivity;
import com.mivemex.loan.runtime.AppRuntime;
import com.mivemex.loan.runtime.ChatInsets;
import com.mivemex.loan.runtime.ChatMessageTime;
import com.mivemex.loan.runtime.ChatViewport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one screen exists at a time, and every screen builder resets peer, rows and status before
 * calling setContentView. The worker callbacks and the receiver check those fields, so a result
 * that arrives after its screen was replaced is dropped instead of being drawn.
 */
public class MainActivity extends Activity {
  /**
   * The request code passed to startActivityForResult for VideoProofActivity; onActivityResult
   * acts only on a result that carries this code.
   */
  private static final int VIDEO_REQUEST = 1;

  /**
   * Work that runs on the worker thread; any exception it throws is caught by background and shown
   * on the status line.
   */
  private interface Call {
    Object run() throws Exception;
  }

  /**
   * Work that runs on the UI thread with the Call's result; an exception thrown here is also
   * written to the status line.
   */
  private interface Done {
    void with(Object result) throws Exception;
  }

  /**
   * A single thread runs every runtime request one at a time, in the order submitted. onDestroy
   * shuts it down and interrupts a running call.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private AppRuntime runtime;
  /**
   * Decides the endpoints, which sender counts as "mine", the title and buttons of the chat bar,
   * and whether long-press delete is offered.
   */
  private boolean staff;
  /** The customer whose chat is open; empty on the sign-in screen and the conversation list. */
  private String peer = "";
  /**
   * Set by openChat. send and delete read it on the UI thread before queuing, so a request already
   * in flight keeps the URL of the chat it was started from.
   */
  private String messagesUrl = "";
  /**
   * Each screen builder replaces this with its own line, so late errors land on the screen that is
   * showing.
   */
  private TextView status;
  /**
   * Null on the sign-in screen. The receiver and loadConversations use this to tell the
   * conversation list from sign-in, because peer is empty on both.
   */
  private LinearLayout rows;
  /**
   * Created only by openChat and not cleared when leaving a chat; loadMessages checks peer as well
   * before using it.
   */
  private ChatViewport viewport;

  /**
   * Broadcasts other than auth are ignored unless their handle extra equals the current session
   * handle, so events meant for an earlier login never reload the screen.
   */
  private final BroadcastReceiver events = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // An auth event only sends the user back to sign-in once the runtime's session handle has
      // become empty.
      if (AppRuntime.ACTION_AUTH.equals(intent.getAction())) {
        if (runtime.sessionHandle().isEmpty()) signIn();
      } else if (!runtime.sessionHandle().equals(intent.getStringExtra(AppRuntime.EXTRA_HANDLE))) {
        return;
      } else if (!peer.isEmpty() && (AppRuntime.ACTION_SYNC.equals(intent.getAction())
          || peer.equals(intent.getStringExtra(AppRuntime.EXTRA_CUSTOMER)))) {
        loadMessages(AppRuntime.ACTION_SYNC.equals(intent.getAction()));
      } else if (peer.isEmpty() && rows != null) {
        loadConversations();
      }
    }
  };

  /**
   * If the runtime cannot be obtained, the error is shown and runtime stays null. The lifecycle
   * methods and onNewIntent check for that before touching it.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    staff = getPackageName().endsWith(".support");
    try {
      runtime = AppRuntime.get(this);
    } catch (IllegalStateException error) {
      TextView failure = new TextView(this);
      failure.setText("无法启动：" + error.getMessage());
      setContentView(failure);
      return;
    }
    IntentFilter filter = new IntentFilter(AppRuntime.ACTION_SYNC);
    filter.addAction(AppRuntime.ACTION_DELETIONS);
    filter.addAction(AppRuntime.ACTION_AUTH);
    // From API 33 the receiver is registered as not exported, so other apps cannot send it these
    // actions.
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(events, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(events, filter);
    }
    show();
  }

  /**
   * setIntent makes show() read the extras of the new intent, such as the customer named by a
   * tapped notification.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (runtime != null) show();
  }

  /** Opens the screen for the current login, or the chat a notification names. */
  private void show() {
    String handle = runtime.sessionHandle();
    String customer = getIntent().getStringExtra(AppRuntime.EXTRA_CUSTOMER);
    if (handle.isEmpty()) {
      signIn();
    } else if (!staff) {
      // The customer actor has the form "customer:<id>", and the prefix is cut off; for example,
      // "customer:42" opens chat "42".
      openChat(runtime.actor().substring("customer:".length()));
    } else if (customer != null && handle.equals(getIntent().getStringExtra(AppRuntime.EXTRA_HANDLE))) {
      openChat(customer);
    } else {
      conversations();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    if (runtime != null) attach();
  }

  /**
   * Called from onResume and again after a successful sign-in, because onResume ran while the
   * handle was still empty and returned early.
   */
  private void attach() {
    if (runtime.sessionHandle().isEmpty()) return;
    runtime.ensureReceiving();
    runtime.setForeground(true);
    // On the list screen peer is empty, so no chat is marked as visible.
    runtime.setVisiblePeer(peer);
  }

  @Override protected void onPause() {
    // Marks the app as in the background before the pause completes; while away, incoming messages
    // raise notifications.
    if (runtime != null) runtime.setForeground(false);
    super.onPause();
  }

  @Override protected void onDestroy() {
    // The receiver was registered only when the runtime loaded, so it is unregistered under the
    // same condition.
    if (runtime != null) unregisterReceiver(events);
    worker.shutdownNow();
    super.onDestroy();
  }

  private void signIn() {
    // Clearing peer and rows makes pending list and chat callbacks, and the receiver, ignore their
    // results.
    peer = "";
    rows = null;
    LinearLayout page = column();
    TextView title = text("请输入登录令牌", 20);
    page.addView(title);
    EditText token = new EditText(this);
    token.setHint("登录令牌");
    page.addView(token);
    Button submit = button("登录");
    page.addView(submit);
    status = text("", 14);
    page.addView(status);
    submit.setOnClickListener(view -> {
      try {
        // The import runs on the UI thread. On success show() builds the signed-in screen and
        // attach() starts receiving. A failure, such as a malformed token, leaves its message on
        // this status line.
        runtime.importLegacyToken(token.getText().toString().trim());
        show();
        attach();
      } catch (Exception error) {
        status.setText(error.getMessage());
      }
    });
    setContentView(ChatInsets.wrap(this, page, null));
  }

  private void signOut() {
    runtime.clearSession();
    // signIn replaces status, so the clear error has to be written after it or it would land on
    // the discarded screen.
    signIn();
    if (!runtime.sessionClearError().isEmpty()) status.setText(runtime.sessionClearError());
  }

  private void conversations() {
    peer = "";
    // No chat is on screen now, so the runtime may notify for every chat.
    runtime.setVisiblePeer("");
    LinearLayout page = column();
    LinearLayout bar = new LinearLayout(this);
    // Zero width with weight 1 (-2 is WRAP_CONTENT) lets the title take the spare width and pushes
    // the button to the right edge.
    bar.addView(text("客户会话", 20), new LinearLayout.LayoutParams(0, -2, 1));
    Button out = button("退出登录");
    out.setOnClickListener(view -> signOut());
    bar.addView(out);
    page.addView(bar);
    status = text("", 14);
    page.addView(status);
    ScrollView scroll = new ScrollView(this);
    rows = column();
    scroll.addView(rows);
    // MATCH_PARENT width; zero height with weight 1 makes the list fill the height left under the
    // bar and status line.
    page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(ChatInsets.wrap(this, page, null));
    loadConversations();
  }

  private void loadConversations() {
    // The handle is read on the UI thread before the request is queued.
    String handle = runtime.sessionHandle();
    background(() -> new JSONArray(runtime.request("GET", AppRuntime.ROOT + "/support-chat/customers", null, handle, true)), result -> {
      // Drops the result if a chat was opened or the user signed out while the request ran.
      if (!peer.isEmpty() || rows == null) return;
      JSONArray customers = (JSONArray) result;
      rows.removeAllViews();
      if (customers.length() == 0) rows.addView(text("暂无会话", 14));
      for (int i = 0; i < customers.length(); i++) {
        JSONObject row = customers.getJSONObject(i);
        String id = row.getString("id");
        // A missing count reads as 0 and adds no suffix; 3 unread appends "  · 未读 3". A missing
        // name falls back to "客户" plus the id.
        int unread = row.optInt("unreadCustomerCount");
        TextView item = text(row.optString("name", "客户" + id) + "\n" + row.optString("lastMessagePreview")
            + (unread > 0 ? "  · 未读 " + unread : ""), 16);
        item.setPadding(dp(12), dp(10), dp(12), dp(10));
        item.setOnClickListener(view -> openChat(id));
        rows.addView(item);
      }
    });
  }

  private void openChat(String customer) {
    peer = customer;
    // For staff, customer 42 gives ROOT + "/support-chat/customers/42/messages". The customer
    // build always uses its own chat endpoint.
    messagesUrl = AppRuntime.ROOT + (staff ? "/support-chat/customers/" + customer + "/messages" : "/customer-chat/messages");
    runtime.setVisiblePeer(customer);
    LinearLayout page = column();
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.addView(text(staff ? "客户" + customer : "在线客服", 20), new LinearLayout.LayoutParams(0, -2, 1));
    if (staff) {
      Button back = button("返回");
      back.setOnClickListener(view -> conversations());
      bar.addView(back);
    } else {
      Button video = button("视频确认");
      video.setOnClickListener(view -> startActivityForResult(new Intent(this, VideoProofActivity.class), VIDEO_REQUEST));
      bar.addView(video);
    }
    Button out = button("退出登录");
    out.setOnClickListener(view -> signOut());
    bar.addView(out);
    page.addView(bar);
    viewport = new ChatViewport(this);
    rows = column();
    viewport.addView(rows);
    // The view returned by withNewMessageHint goes into the page, not the viewport itself, and
    // gets the remaining height.
    page.addView(viewport.withNewMessageHint(), new LinearLayout.LayoutParams(-1, 0, 1));
    status = text("", 14);
    page.addView(status);
    LinearLayout composer = new LinearLayout(this);
    EditText input = new EditText(this);
    input.setHint("输入消息");
    composer.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
    Button send = button("发送");
    send.setOnClickListener(view -> send(input));
    composer.addView(send);
    page.addView(composer);
    setContentView(ChatInsets.wrap(this, page, null));
    loadMessages(false);
  }

  /** Reads the chat and its images on the worker, then rebuilds the rows inside one viewport update. */
  private void loadMessages(boolean arrived) {
    // These are captured now, so the worker requests the chat that was open when the load began,
    // and the callback can tell whether it still is.
    String handle = runtime.sessionHandle(), customer = peer, url = messagesUrl;
    background(() -> {
      JSONArray messages = new JSONArray(runtime.request("GET", url, null, handle, true));
      // Slot i holds the image of message i. A failed download or an undecodable image
      // (decodeByteArray returns null) leaves the slot null, and messageRow then shows the failure
      // text.
      Bitmap[] images = new Bitmap[messages.length()];
      for (int i = 0; i < messages.length(); i++) {
        String image = messages.getJSONObject(i).optString("imageUrl");
        if (image.isEmpty()) continue;
        try {
          byte[] bytes = runtime.downloadChatImage(image, handle, 8388608);
          images[i] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignored) {
        }
      }
      return new Object[] { messages, images };
    }, result -> {
      // Drops the result if the user has switched chats or left chat screens since the load began.
      if (!customer.equals(peer) || viewport == null) return;
      JSONArray messages = (JSONArray) ((Object[]) result)[0];
      Bitmap[] images = (Bitmap[]) ((Object[]) result)[1];
      // The whole rebuild sits between begin and end. arrived=true comes only from a sync
      // broadcast; in that case, while the user reads further up, the viewport keeps its position
      // and shows the new-message hint.
      viewport.beginMessagesUpdate();
      rows.removeAllViews();
      // A date line is inserted whenever a message's date differs from the last one seen. Dates A,
      // A, B give: line A, two rows, line B, one row. A message with no parsable time gets no line
      // and does not change day.
      String day = "";
      for (int i = 0; i < messages.length(); i++) {
        JSONObject message = messages.getJSONObject(i);
        ChatMessageTime.Display time = ChatMessageTime.parse(message.optString("createdAt", null));
        if (time != null && !time.date.equals(day)) {
          day = time.date;
          TextView date = text(day, 12);
          date.setGravity(Gravity.CENTER);
          date.setTag("date:" + day);
          rows.addView(date, new LinearLayout.LayoutParams(-1, -2));
        }
        rows.addView(messageRow(message, time, images[i]));
      }
      viewport.endMessagesUpdate(arrived);
    });
  }

  private View messageRow(JSONObject message, ChatMessageTime.Display time, Bitmap image) throws Exception {
    String id = message.getString("id");
    // A message is "mine" when its sender is "staff" in the staff build or "customer" in the
    // customer build; mine is aligned to the end and given a green background.
    boolean mine = message.optString("sender").equals(staff ? "staff" : "customer");
    LinearLayout row = column();
    row.setTag("message:" + id);
    row.setGravity(mine ? Gravity.END : Gravity.START);
    row.addView(text(message.optString("senderName") + (time == null ? "" : "  " + time.time), 12));
    // A message with an image URL but no bitmap shows the failure text instead of disappearing.
    if (!message.optString("imageUrl").isEmpty()) {
      if (image == null) {
        row.addView(text("[图片加载失败]", 16));
      } else {
        ImageView picture = new ImageView(this);
        picture.setImageBitmap(image);
        // With adjustViewBounds, the 200 dp height limit scales the image down and keeps its
        // proportions.
        picture.setAdjustViewBounds(true);
        picture.setMaxHeight(dp(200));
        row.addView(picture, new LinearLayout.LayoutParams(-2, -2));
      }
    }
    if (!message.optString("body").isEmpty()) {
      TextView body = text(message.optString("body"), 16);
      body.setBackgroundColor(mine ? Color.rgb(225, 249, 237) : Color.WHITE);
      body.setPadding(dp(10), dp(6), dp(10), dp(6));
      row.addView(body);
    }
    // In the staff build a long press deletes at once, with no confirmation, then reloads the
    // chat.
    if (staff) {
      row.setOnLongClickListener(view -> {
        delete(id);
        return true;
      });
    }
    return row;
  }

  private void delete(String messageId) {
    // The delete endpoint is the open chat's message URL plus "/delete".
    String handle = runtime.sessionHandle(), url = messagesUrl + "/delete";
    background(() -> runtime.request("POST", url, new JSONObject().put("messageId", messageId).toString(), handle, false),
        result -> loadMessages(false));
  }

  /** A failed send keeps the text, so sending it again reuses the same client message id. */
  private void send(EditText input) {
    String text = input.getText().toString().trim();
    // Blank input, after trimming, sends nothing.
    if (text.isEmpty()) return;
    String handle = runtime.sessionHandle(), url = messagesUrl;
    background(() -> runtime.request("POST", url, new JSONObject().put("body", text).toString(), handle, true), result -> {
      // The box is cleared only if it still holds the sent text, so anything typed while the
      // request ran is kept.
      if (text.equals(input.getText().toString().trim())) input.setText("");
      loadMessages(false);
    });
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // status is null if onCreate failed, so the result is shown only when a screen exists.
    if (requestCode == VIDEO_REQUEST && resultCode == RESULT_OK && data != null && status != null) {
      status.setText("视频已录制：" + data.getStringExtra(VideoProofActivity.EXTRA_VIDEO_PATH));
    }
  }

  /** Runs the call on the worker and hands its result to the UI thread; errors go to the status line. */
  private void background(Call call, Done done) {
    worker.execute(() -> {
      try {
        Object result = call.run();
        runOnUiThread(() -> {
          try {
            done.with(result);
          } catch (Exception error) {
            status.setText(error.getMessage());
          }
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          // A deleted-message error gets a fixed no-retry notice instead of the raw error text.
          if (status != null) status.setText(AppRuntime.isMessageDeleted(error) ? "消息已删除，不再重试" : "出错：" + error.getMessage());
        });
      }
    });
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(8), dp(8), dp(8), dp(8));
    return layout;
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(Color.rgb(33, 33, 33));
    return view;
  }

  private Button button(String label) {
    Button button = new Button(this);
    button.setAllCaps(false);
    button.setText(label);
    return button;
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding: at density 2.0, dp(8) is 16, and at 1.5, dp(10) is 15.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
