/*
 * Drives VideoProofActivity as the chat's video button opens it. openVideo signs in customer 42,
 * clicks the button, and keeps both the chat and the request intent, so a result can later be
 * delivered back to MainActivity. locate grants fine location and sets a fresh last known GPS fix,
 * which the screen turns into an address line. surface fires the preview holder's callbacks by
 * hand to simulate the preview appearing or going away. The tests walk the record button through
 * its labels, the speech and audio paths, ending a take when the surface disappears, and the
 * finish and back guards.
 */
package com.mivemex.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.mivemex.loan.customer.VideoProofActivity;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class VideoTest extends AppTest {
  /**
   * Kept so a result can be handed back to the chat that started the video screen.
   */
  private MainActivity chat;
  private Intent request;

  /** Opens the consent video from the signed-in chat, with its surface up. */
  private VideoProofActivity openVideo() throws Exception {
    chat = signedIn(42);
    find(chat.getWindow().getDecorView(), Button.class, "视频确认").performClick();
    request = shadowOf(chat).getNextStartedActivityForResult().intent;
    VideoProofActivity video = Robolectric.buildActivity(VideoProofActivity.class, request).setup().get();
    surface(video, true);
    return video;
  }

  /**
   * Calls each callback registered on the preview's fake holder directly, so the activity reacts
   * as if its surface had been created or destroyed.
   */
  private static void surface(VideoProofActivity video, boolean created) {
    SurfaceView preview = find(video.getWindow().getDecorView(), SurfaceView.class, null);
    for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
      if (created) callback.surfaceCreated(preview.getHolder()); else callback.surfaceDestroyed(preview.getHolder());
    }
  }

  private void locate() {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(31.23);
    fix.setLongitude(121.5);
    // The fix is stamped with the current time, so it is recent when the screen reads it.
    fix.setTime(System.currentTimeMillis());
    LocationManager manager = app.getSystemService(LocationManager.class);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
  }

  @Test public void recordingWaitsForAnAddressAndFinishingReturnsTheVideo() throws Exception {
    VideoProofActivity video = openVideo();
    View root = video.getWindow().getDecorView();
    // Without the location permission the address line reads as not authorised.
    assertTrue(texts(root).contains("地址：未授权"));
    // The camera lists 320x240 first: the preview still takes the smallest size of at least 640x480.
    assertEquals(640, ((android.hardware.Camera) ReflectionHelpers.getField(video, "camera")).getParameters().getPreviewSize().width);
    Button record = find(root, Button.class, "开始录像");
    record.performClick();
    // Without an address, starting is refused with the location prompt and the label stays 开始录像.
    assertTrue(texts(root).contains("读取不到位置信息，请打开位置，重试。"));
    assertEquals("开始录像", record.getText().toString());
    locate();
    record.performClick();
    // With a fix available, the next click looks up the address; the prompt disappears once it is
    // shown.
    waitFor(() -> texts(root).contains("地址：上海市浦东新区世纪大道100号"));
    assertFalse(texts(root).contains("读取不到位置信息，请打开位置，重试。"));
    // Labels cycle: start shows 停止录像, stop shows 重新录像 and enables the finish button.
    record.performClick();
    assertEquals("停止录像", record.getText().toString());
    record.performClick();
    assertEquals("重新录像", record.getText().toString());
    Button finish = find(root, Button.class, "完成并提交");
    assertTrue(finish.isEnabled());
    finish.performClick();
    assertTrue(video.isFinishing());
    Intent result = shadowOf(video).getResultIntent();
    assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
    assertTrue(result.getStringExtra(VideoProofActivity.EXTRA_SCRIPT).startsWith("本人自愿申请本次借款"));
    // receiveResult delivers the result to MainActivity.onActivityResult, which writes the video
    // path to the chat's status line.
    shadowOf(chat).receiveResult(request, Activity.RESULT_OK, result);
    assertTrue(texts(chat.getWindow().getDecorView()).contains("视频已录制：" + result.getStringExtra(VideoProofActivity.EXTRA_VIDEO_PATH)));
  }

  @Test public void theScriptIsSpokenFromTheServersAudioOrElseByTheSystem() throws Exception {
    locate();
    VideoProofActivity video = openVideo();
    View root = video.getWindow().getDecorView();
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Chinese must be marked available before onInit reports success, or the voice would not be
    // ready.
    ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
    shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    waitFor(() -> texts(root).contains("语音准备完成。请正对摄像头，点击开始后系统会朗读屏幕文字。") && texts(root).contains("地址：上海市浦东新区世纪大道100号"));
    // The server audio gets a 1000 ms duration and no preparation delay, so the first take plays
    // it at once.
    ShadowMediaPlayer.MediaInfo audio = new ShadowMediaPlayer.MediaInfo(1000, 0);
    ShadowMediaPlayer.setMediaInfoProvider(source -> audio);
    Button record = find(root, Button.class, "开始录像");
    record.performClick();
    waitFor(() -> texts(root).contains("录像中，正在播放在线动态语音，请跟随朗读。读完后点击停止录像。"));
    record.performClick();
    // The audio cannot be played on the retake: the system voice reads the script instead.
    audio.scheduleErrorAtOffset(500, android.media.MediaPlayer.MEDIA_ERROR_IO, 0);
    record.performClick();
    // Advancing the main looper by one second passes the 500 ms error, and the system voice takes
    // over reading the script.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    waitFor(() -> texts(root).contains("语音朗读完成，请点击停止录像，再点击完成并提交。"));
    assertTrue(shadowOf(engine).getLastSpokenText().startsWith("本人自愿申请本次借款"));
  }

  @Test public void leavingTheScreenWhileRecordingKeepsTheTake() throws Exception {
    locate();
    VideoProofActivity video = openVideo();
    View root = video.getWindow().getDecorView();
    waitFor(() -> texts(root).contains("地址：上海市浦东新区世纪大道100号"));
    Button record = find(root, Button.class, "开始录像");
    record.performClick();
    // Destroying the surface mid-take stops recording; the take is kept, so the button offers a
    // retake and finish is enabled.
    surface(video, false);
    assertEquals("重新录像", record.getText().toString());
    assertTrue(find(root, Button.class, "完成并提交").isEnabled());
  }

  @Test public void finishingWithoutAVideoShowsAToast() throws Exception {
    // The button is still disabled; its handler repeats the check.
    find(openVideo().getWindow().getDecorView(), Button.class, "完成并提交").performClick();
    // The handler's own check answers the click with a toast.
    assertEquals("请先完成录像", ShadowToast.getTextOfLatestToast());
  }

  @Test public void backAsksBeforeCancelling() throws Exception {
    VideoProofActivity video = openVideo();
    video.onBackPressed();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("取消录像？", shadowOf(dialog).getTitle().toString());
    // The negative button keeps the screen open.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertFalse(video.isFinishing());
    video.onBackPressed();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Confirming finishes the screen; waitFor lets queued work run until it does, and the result
    // is RESULT_CANCELED.
    waitFor(video::isFinishing);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(video).getResultCode());
  }
}
