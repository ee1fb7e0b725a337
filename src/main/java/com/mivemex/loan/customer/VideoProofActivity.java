/*
 * Records a front-camera video of the user while a consent script is played aloud, and burns the
 * current time, a reverse-geocoded address and the script text into each encoded frame. The
 * SurfaceHolder callbacks open and release the camera. While recording, every buffered preview
 * frame goes through renderWatermarkedFrame, which draws it with the overlays onto the
 * MediaRecorder input surface. Recording can only start once updateLocationText has produced a
 * readable address. Speech comes from a server-generated audio URL requested at creation, with the
 * system TextToSpeech as fallback. pendingTtsSpeak holds a speech request until one of those
 * sources settles, and the finished file path is returned as the activity result.
 */
package com.mivemex.loan.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the camera is opened only once the preview surface exists,
 * and is released when it goes away.
 */
public class VideoProofActivity extends Activity implements SurfaceHolder.Callback {
  /**
   * Result extra that carries the absolute path of the recorded MP4 back to the caller.
   */
  public static final String EXTRA_VIDEO_PATH = "videoPath";
  /**
   * Read from the launching intent as the text to show and speak, and echoed back in the result
   * next to the video path.
   */
  public static final String EXTRA_SCRIPT = "script";
  /**
   * Read from the launching intent as the base URL for the remote speech request; a fixed default
   * is used when it is missing or blank.
   */
  public static final String EXTRA_API_BASE = "apiBase";

  /**
   * Used when the intent supplies no script or only whitespace. It is also the text sent to the
   * server for audio generation and the text drawn into the video.
   */
  private static final String DEFAULT_SCRIPT =
    "本人自愿申请本次借款，确认提交资料真实有效，已清楚了解借款金额、还款日期和合同约定，并承诺按时还款。请回答，同意或者不同意。";

  /**
   * The encoded video is portrait 540x960. RECORD_WIDTH is also the reference for videoDp and
   * spForVideo, so overlay sizes scale with it.
   */
  private static final int RECORD_WIDTH = 540;
  private static final int RECORD_HEIGHT = 960;
  private static final int RECORD_FPS = 12;
  private static final int RECORD_VIDEO_BITRATE = 650000;
  private static final int RECORD_AUDIO_BITRATE = 32000;
  /**
   * Minimum gap between drawn frames, matching RECORD_FPS: 1000 ms / 12 fps ≈ 83 ms. Preview
   * frames arriving sooner are skipped.
   */
  private static final long FRAME_INTERVAL_MS = 83;

  private SurfaceView preview;
  private TextView dateTimeView;
  private TextView locationView;
  private TextView centerWarningView;
  private TextView status;
  private Button recordButton;
  private Button finishButton;

  private Camera camera;
  private MediaRecorder recorder;
  private File outputFile;
  private String script;
  private TextToSpeech tts;
  private MediaPlayer remoteAudioPlayer;
  private Surface recorderSurface;
  private LocationListener locationListener;

  /**
   * Fallback preview size used when choosePreviewSize returns null. These values size the callback
   * buffers and the YuvImage, so they must match the size the camera actually delivers.
   */
  private int previewWidth = 640;
  private int previewHeight = 480;
  /**
   * Time of the last frame written to the recorder. It is reset to 0 on each start, so the first
   * preview frame is drawn immediately.
   */
  private long lastEncodedFrameAt = 0;

  private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint overlayBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  /**
   * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera does nothing until it is
   * true.
   */
  private boolean surfaceReady = false;
  private boolean recording = false;
  private boolean ttsReady = false;
  private boolean ttsUnavailable = false;
  /**
   * Marks that an active recording is waiting for a speech source. It is consumed by
   * onTtsInitialized, by the remote-request callbacks or by speakScriptNow.
   */
  private boolean pendingTtsSpeak = false;
  /**
   * Set first in onDestroy. Every delayed callback checks it, so nothing touches views or players
   * after teardown.
   */
  private boolean destroyed = false;
  /**
   * Incremented on each start and each stop. A value of 0 therefore means no recording has ever
   * been started, which is the only state in which the idle status hints may be shown.
   */
  private int recordingGeneration = 0;
  /**
   * Makes each utterance id unique, so a late onDone or onError from an earlier utterance no
   * longer matches currentUtteranceId and is ignored.
   */
  private int utteranceGeneration = 0;
  private String currentUtteranceId = "";
  /**
   * remoteAudioLoading guards against duplicate requests. remoteAudioFailed tells
   * speakScriptWhenReady to stop waiting for the server. remoteAudioUrl is non-empty only after a
   * successful response.
   */
  private boolean remoteAudioLoading = false;
  private boolean remoteAudioFailed = false;
  private String remoteAudioUrl = "";
  private String apiBase = "";
  /**
   * Becomes true only in the UI callback of updateLocationText, and is reset by every
   * loadLocationForOverlay call. startRecording refuses to proceed while it is false.
   */
  private boolean hasReadableLocation = false;

  private final Handler clockHandler = new Handler(Looper.getMainLooper());
  private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
  /**
   * Refreshes the on-screen clock once per second by rescheduling itself. onDestroy removes it.
   */
  private final Runnable clockTick = new Runnable() {
    @Override
    public void run() {
      updateDateTimeOverlay();
      clockHandler.postDelayed(this, 1000);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A null or whitespace-only script falls back to DEFAULT_SCRIPT, so later code can assume a
    // non-empty script.
    script = getIntent().getStringExtra(EXTRA_SCRIPT);
    if (script == null || script.trim().length() == 0) {
      script = DEFAULT_SCRIPT;
    }
    apiBase = getIntent().getStringExtra(EXTRA_API_BASE);
    if (apiBase == null || apiBase.trim().length() == 0) {
      apiBase = "https://api.example/api";
    }

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);

    preview = new SurfaceView(this);
    preview.getHolder().addCallback(this);
    root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout dateTimeBox = new LinearLayout(this);
    dateTimeBox.setOrientation(LinearLayout.VERTICAL);
    dateTimeBox.setPadding(dp(8), dp(5), dp(8), dp(5));
    dateTimeBox.setBackgroundColor(Color.argb(180, 0, 0, 0));
    dateTimeView = new TextView(this);
    dateTimeView.setTextColor(Color.WHITE);
    dateTimeView.setTextSize(13);
    dateTimeBox.addView(dateTimeView);
    locationView = new TextView(this);
    locationView.setText("地址：定位中...");
    locationView.setTextColor(Color.WHITE);
    locationView.setTextSize(13);
    dateTimeBox.addView(locationView);
    FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
    infoParams.setMargins(dp(8), dp(8), dp(8), dp(8));
    root.addView(dateTimeBox, infoParams);
    // Fills the clock text at once, so the box is not empty before the first tick; posting
    // clockTick then starts the one-second loop.
    updateDateTimeOverlay();
    clockHandler.post(clockTick);

    centerWarningView = new TextView(this);
    centerWarningView.setText("读取不到位置信息，请打开位置，重试。");
    centerWarningView.setTextColor(Color.WHITE);
    centerWarningView.setTextSize(20);
    centerWarningView.setGravity(Gravity.CENTER);
    centerWarningView.setPadding(dp(18), dp(14), dp(18), dp(14));
    centerWarningView.setBackgroundColor(Color.argb(220, 180, 0, 0));
    // Hidden at start. It is shown by showLocationWarning when permission or a location provider
    // is missing, or when recording is attempted without a readable address.
    centerWarningView.setVisibility(View.GONE);
    FrameLayout.LayoutParams warningParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    warningParams.setMargins(dp(24), dp(24), dp(24), dp(24));
    root.addView(centerWarningView, warningParams);

    LinearLayout controls = new LinearLayout(this);
    controls.setOrientation(LinearLayout.VERTICAL);
    controls.setPadding(dp(18), dp(12), dp(18), dp(18));
    controls.setBackgroundColor(Color.argb(170, 0, 0, 0));

    TextView scriptView = new TextView(this);
    scriptView.setText(script);
    scriptView.setTextColor(Color.WHITE);
    scriptView.setTextSize(11);
    scriptView.setGravity(Gravity.LEFT);
    scriptView.setPadding(dp(8), dp(6), dp(8), dp(6));
    scriptView.setBackgroundColor(Color.argb(150, 0, 0, 0));
    controls.addView(scriptView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    status = new TextView(this);
    status.setText("");
    status.setTextColor(Color.WHITE);
    status.setTextSize(14);
    status.setVisibility(View.VISIBLE);
    controls.addView(status);

    LinearLayout buttons = new LinearLayout(this);
    buttons.setOrientation(LinearLayout.HORIZONTAL);
    buttons.setGravity(Gravity.CENTER);
    buttons.setPadding(0, dp(10), 0, 0);

    recordButton = new Button(this);
    recordButton.setAllCaps(false);
    recordButton.setText("开始录像");
    recordButton.setOnClickListener(v -> toggleRecording());
    buttons.addView(recordButton, new LinearLayout.LayoutParams(0, dp(54), 1));

    finishButton = new Button(this);
    finishButton.setAllCaps(false);
    finishButton.setText("完成并提交");
    // Stays disabled until toggleRecording confirms a non-empty output file. finishWithVideo
    // repeats the same check.
    finishButton.setEnabled(false);
    finishButton.setOnClickListener(v -> finishWithVideo());
    LinearLayout.LayoutParams finishParams = new LinearLayout.LayoutParams(0, dp(54), 1);
    finishParams.setMargins(dp(10), 0, 0, 0);
    buttons.addView(finishButton, finishParams);

    controls.addView(buttons);
    root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

    setContentView(root);
    // Address lookup and the remote audio request both start at creation, so they can finish while
    // the user reads the screen before tapping record.
    loadLocationForOverlay();
    requestRemoteScriptAudio();
    // The init result is posted to the main-looper handler, so onTtsInitialized runs on the UI
    // thread alongside the other state changes.
    tts = new TextToSpeech(this, initStatus -> clockHandler.post(() -> onTtsInitialized(initStatus)));
  }

  /**
   * Ignored after teardown. On success it configures Chinese speech and an utterance listener,
   * then decides whether the engine is usable. A recording already waiting for speech is served
   * immediately.
   */
  private void onTtsInitialized(int initStatus) {
    if (destroyed || tts == null) return;
    if (initStatus == TextToSpeech.SUCCESS) {
      int result = tts.setLanguage(Locale.CHINA);
      tts.setSpeechRate(0.88f);
      tts.setPitch(1.0f);
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String utteranceId) { }
        @Override public void onDone(String utteranceId) {
          // Utterance callbacks hop to the UI thread before touching state. They change the status
          // only if this utterance is still the current one and recording has not stopped.
          runOnUiThread(() -> {
            if (destroyed) return;
            if (recording && utteranceId.equals(currentUtteranceId)) {
              currentUtteranceId = "";
              status.setText("语音朗读完成，请点击停止录像，再点击完成并提交。");
            }
          });
        }
        @Override public void onError(String utteranceId) {
          runOnUiThread(() -> {
            if (destroyed) return;
            if (recording && utteranceId.equals(currentUtteranceId)) {
              currentUtteranceId = "";
              status.setText("系统语音失败，请用户自行跟读屏幕文字，读完后点击停止录像。");
            }
          });
        }
      });
      // Only LANG_MISSING_DATA and LANG_NOT_SUPPORTED make the engine unusable; any other
      // setLanguage result counts as ready.
      ttsReady = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
      ttsUnavailable = !ttsReady;
    } else {
      ttsReady = false;
      ttsUnavailable = true;
    }
    // If a recording started before init finished, the deferred speech request is served now.
    // Otherwise the unavailability hint is shown only if no recording has ever begun.
    if (recording && pendingTtsSpeak) {
      speakScriptWhenReady();
    } else if (!recording && recordingGeneration == 0 && ttsUnavailable) {
      status.setText("系统中文语音不可用，将优先使用在线动态语音。");
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceReady = true;
    openCamera();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
    // A take cut short here is kept as a finished one, ready to submit or retake.
    if (recording) toggleRecording();
    releaseCamera();
  }

  /**
   * Tries Camera.open with the CAMERA_FACING_FRONT value first and falls back to Camera.open().
   * Both failures are swallowed, and the null check then reports that no camera could be opened.
   */
  private void openCamera() {
    if (!surfaceReady || camera != null) return;
    try {
      camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
    } catch (Exception ignored) {
      try {
        camera = Camera.open();
      } catch (Exception ignored2) {
      }
    }
    if (camera == null) {
      Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_LONG).show();
      return;
    }
    try {
      Camera.Parameters params = camera.getParameters();
      Camera.Size previewSize = choosePreviewSize(params);
      if (previewSize != null) {
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        params.setPreviewSize(previewWidth, previewHeight);
        params.setPreviewFormat(ImageFormat.NV21);
        // A rejected parameter set is ignored, and the preview continues with the camera's current
        // settings.
        try {
          camera.setParameters(params);
        } catch (Exception ignored) {
        }
      }
      // Rotates only the on-screen preview. Encoded frames are rotated separately in
      // renderWatermarkedFrame.
      camera.setDisplayOrientation(90);
      camera.setPreviewDisplay(preview.getHolder());
      // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes per
      // buffer. Two buffers let the camera fill one while the other is processed.
      int frameSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
      camera.addCallbackBuffer(new byte[frameSize]);
      camera.addCallbackBuffer(new byte[frameSize]);
      camera.setPreviewCallbackWithBuffer((data, cam) -> {
        if (recording && data != null) {
          renderWatermarkedFrame(data);
        }
        try {
          // Each buffer is handed back after use; once both are held, the camera has nowhere to
          // write and preview callbacks stop.
          cam.addCallbackBuffer(data);
        } catch (Exception ignored) {
        }
      });
      camera.startPreview();
    } catch (Exception e) {
      Toast.makeText(this, "摄像头预览失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
      // Any failure after opening releases the camera, so a later openCamera call can try again
      // from a clean state.
      releaseCamera();
    }
  }

  private void toggleRecording() {
    if (recording) {
      stopRecordingIfNeeded();
      status.setText("录像已完成，请点击完成并提交；如需重录可再次点击开始录像。");
      recordButton.setText("重新录像");
      // After stopping, submission is enabled only when the recorder actually wrote bytes to the
      // file.
      finishButton.setEnabled(outputFile != null && outputFile.exists() && outputFile.length() > 0);
    } else {
      startRecording();
    }
  }

  private void startRecording() {
    // Without a readable address, recording is refused, the warning is shown and a fresh lookup
    // starts, so a later tap can succeed.
    if (!hasReadableLocation) {
      showLocationWarning();
      loadLocationForOverlay();
      return;
    }
    hideLocationWarning();
    if (camera == null) openCamera();
    if (camera == null) return;
    startInternalWatermarkRecording();
  }

  /**
   * Configures MediaRecorder in the order its state machine requires: sources, then output format
   * and file, then size, encoders and rates, and prepare before getSurface. Once started, frames
   * come only from what renderWatermarkedFrame draws onto recorderSurface.
   */
  private void startInternalWatermarkRecording() {
    try {
      // Each take gets a new timestamped file in the cache directory, so a retake never overwrites
      // the previous file while it is being written.
      outputFile = new File(getCacheDir(), "borrow-proof-" + System.currentTimeMillis() + ".mp4");
      recorder = new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setOutputFile(outputFile.getAbsolutePath());
      recorder.setVideoSize(RECORD_WIDTH, RECORD_HEIGHT);
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setVideoEncodingBitRate(RECORD_VIDEO_BITRATE);
      recorder.setAudioEncodingBitRate(RECORD_AUDIO_BITRATE);
      // Caps the file at 8 * 1024 * 1024 = 8388608 bytes.
      recorder.setMaxFileSize(8 * 1024 * 1024);
      recorder.setVideoFrameRate(RECORD_FPS);
      recorder.prepare();
      recorderSurface = recorder.getSurface();
      recorder.start();
      // Incremented before recording is set to true, so recordingGeneration is non-zero from now
      // on and the idle status hints stop.
      recordingGeneration++;
      recording = true;
      lastEncodedFrameAt = 0;
      recordButton.setText("停止录像");
      finishButton.setEnabled(false);
      status.setText("录像中，APP 正在内部合成摄像头、动态时间、地址和提示文字到视频。正在准备语音朗读。");
      speakScriptWhenReady();
    } catch (Exception e) {
      // Rolls the flags back and releases the partly configured recorder. outputFile may remain an
      // empty file, which the length checks on finish reject.
      recording = false;
      pendingTtsSpeak = false;
      recordButton.setText("开始录像");
      Toast.makeText(this, "录像启动失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
      cleanupRecorder();
    }
  }

  /**
   * The flags are cleared before the recorder is stopped, so the preview callback stops drawing
   * and pending speech and player callbacks bail out.
   */
  private void stopRecordingIfNeeded() {
    if (!recording) return;
    recording = false;
    recordingGeneration++;
    pendingTtsSpeak = false;
    currentUtteranceId = "";
    try {
      // stop can throw when too little data was written. The exception is swallowed and cleanup
      // still runs.
      recorder.stop();
    } catch (Exception ignored) {
    }
    cleanupRecorder();
    if (tts != null) tts.stop();
    stopRemoteScriptAudio();
  }

  /**
   * Picks a speech source in priority order: a ready remote URL; waiting while the remote request
   * is still in flight; a ready system engine; a final give-up message when both are known to have
   * failed; otherwise waiting for engine init. For example, if the remote request failed and the
   * engine has not finished init, ttsUnavailable is still false, so the request is parked and
   * onTtsInitialized serves it later.
   */
  private void speakScriptWhenReady() {
    if (destroyed || !recording) return;
    if (remoteAudioUrl.length() > 0) {
      playRemoteScriptAudio("录像中，正在播放在线动态语音，请跟随朗读。读完后点击停止录像。");
      return;
    }
    if (remoteAudioLoading && !remoteAudioFailed) {
      pendingTtsSpeak = true;
      status.setText("录像中，在线动态语音正在生成，请稍候；如生成失败会尝试系统语音。");
      return;
    }
    if (tts != null && ttsReady) {
      speakScriptNow();
    } else if (remoteAudioFailed && ttsUnavailable) {
      pendingTtsSpeak = false;
      status.setText("在线动态语音和系统语音都不可用，请用户自行朗读屏幕文字，读完后点击停止录像。");
    } else {
      pendingTtsSpeak = true;
      status.setText("在线动态语音暂不可用，系统语音正在初始化；若仍失败请用户自行朗读屏幕文字。");
    }
  }

  /**
   * QUEUE_FLUSH discards anything still queued. The fresh utterance id lets the progress listener
   * tell this utterance apart from earlier ones.
   */
  private void speakScriptNow() {
    if (destroyed || !recording || tts == null || !ttsReady) return;
    pendingTtsSpeak = false;
    utteranceGeneration++;
    currentUtteranceId = "borrow-proof-script-" + utteranceGeneration;
    status.setText("录像中，正在使用系统语音朗读，请跟随朗读。读完后点击停止录像。");
    int speakResult = tts.speak(script, TextToSpeech.QUEUE_FLUSH, null, currentUtteranceId);
    if (speakResult == TextToSpeech.ERROR) {
      status.setText("系统语音启动失败，请用户自行朗读屏幕文字，读完后点击停止录像。");
    }
  }

  private void requestRemoteScriptAudio() {
    // Does nothing without an API base, while a request is in flight, or once a URL is already
    // known, so repeated calls never send duplicate requests.
    if (destroyed || apiBase == null || apiBase.length() == 0 || remoteAudioLoading || remoteAudioUrl.length() > 0) return;
    remoteAudioLoading = true;
    remoteAudioFailed = false;
    new Thread(() -> {
      try {
        JSONObject payload = new JSONObject();
        payload.put("text", script);
        // Posts {"text": script} to the fixed path under apiBase. A response without a non-blank
        // audioUrl is treated as a failure, the same as a network error.
        String response = postJson(apiBase + "/tts/borrow-proof-audio", payload.toString());
        JSONObject json = new JSONObject(response);
        String audioUrl = json.optString("audioUrl", "").trim();
        if (audioUrl.length() == 0) throw new Exception("服务器未返回语音地址");
        // Results are applied on the UI thread. A recording that is waiting for speech is served
        // at once; otherwise the URL is kept for the next recording.
        runOnUiThread(() -> {
          if (destroyed) return;
          remoteAudioUrl = audioUrl;
          remoteAudioLoading = false;
          if (recording && pendingTtsSpeak) {
            playRemoteScriptAudio("在线动态语音已生成，正在播放，请跟随朗读。");
          } else if (!recording && recordingGeneration == 0 && status != null) {
            status.setText("语音准备完成。请正对摄像头，点击开始后系统会朗读屏幕文字。");
          }
        });
      } catch (final Exception error) {
        runOnUiThread(() -> {
          if (destroyed) return;
          remoteAudioLoading = false;
          remoteAudioFailed = true;
          // On failure, a waiting recording retries the selection, and because remoteAudioFailed
          // is now true it moves on to system speech.
          if (recording && pendingTtsSpeak) {
            speakScriptWhenReady();
          } else if (!recording && recordingGeneration == 0 && status != null) {
            status.setText("在线动态语音准备失败，开始录像后会尝试系统语音朗读。");
          }
        });
      }
    }).start();
  }

  /**
   * Replaces any earlier player, then streams the URL with prepareAsync. Each listener checks that
   * its player is still remoteAudioPlayer, so callbacks from a replaced or stopped player do
   * nothing.
   */
  private void playRemoteScriptAudio(final String nextStatus) {
    if (destroyed || !recording || remoteAudioUrl.length() == 0) return;
    pendingTtsSpeak = false;
    stopRemoteScriptAudio();
    try {
      remoteAudioPlayer = new MediaPlayer();
      remoteAudioPlayer.setDataSource(this, Uri.parse(remoteAudioUrl));
      remoteAudioPlayer.setOnPreparedListener(player -> {
        if (destroyed || !recording || player != remoteAudioPlayer) return;
        try {
          player.start();
          status.setText(nextStatus);
        } catch (Exception ignored) {
          onRemoteAudioFailure(player);
        }
      });
      remoteAudioPlayer.setOnCompletionListener(player -> {
        if (destroyed || !recording || player != remoteAudioPlayer) return;
        stopRemoteScriptAudio();
        if (recording) {
          status.setText("在线动态语音朗读完成，请点击停止录像，再点击完成并提交。");
        }
      });
      // Returning true marks the error as handled, so MediaPlayer does not also call the
      // completion listener.
      remoteAudioPlayer.setOnErrorListener((player, what, extra) -> {
        onRemoteAudioFailure(player);
        return true;
      });
      status.setText("录像中，正在加载在线动态语音...");
      remoteAudioPlayer.prepareAsync();
    } catch (Exception ignored) {
      // A setup failure is routed to the same fallback as a playback error. The player passed in
      // is the one just assigned, so the identity check in onRemoteAudioFailure passes.
      onRemoteAudioFailure(remoteAudioPlayer);
    }
  }

  /**
   * Clears the URL and marks the remote source as failed, so the next speakScriptWhenReady call
   * skips remote audio and falls through to the system engine.
   */
  private void onRemoteAudioFailure(MediaPlayer player) {
    if (destroyed || player != remoteAudioPlayer) return;
    remoteAudioUrl = "";
    remoteAudioFailed = true;
    stopRemoteScriptAudio();
    if (recording) speakScriptWhenReady();
  }

  /**
   * Sends body as UTF-8 JSON with a 10 s connect timeout and a 30 s read timeout. For status 400
   * and above, it reads the error stream and throws with that body as the message. Response lines
   * are joined without separators.
   */
  private String postJson(String urlText, String body) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(urlText).openConnection();
    conn.setRequestMethod("POST");
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(30000);
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    OutputStream out = conn.getOutputStream();
    out.write(body.getBytes("UTF-8"));
    out.close();
    int code = conn.getResponseCode();
    BufferedReader reader = new BufferedReader(new InputStreamReader(code >= 400 ? conn.getErrorStream() : conn.getInputStream(), "UTF-8"));
    StringBuilder builder = new StringBuilder();
    String line;
    while ((line = reader.readLine()) != null) builder.append(line);
    reader.close();
    conn.disconnect();
    if (code >= 400) throw new Exception(builder.toString());
    return builder.toString();
  }

  /**
   * The field is cleared and the listeners are detached before stop and release, so no callback
   * fires on a released player and any stale callback fails its identity check.
   */
  private void stopRemoteScriptAudio() {
    MediaPlayer player = remoteAudioPlayer;
    remoteAudioPlayer = null;
    if (player == null) return;
    player.setOnPreparedListener(null);
    player.setOnCompletionListener(null);
    player.setOnErrorListener(null);
    try { player.stop(); } catch (Exception ignored) { }
    try { player.release(); } catch (Exception ignored) { }
  }

  /**
   * Resets the readable flag, then shows the newest last-known fix across enabled providers and
   * asks GPS, or else the network provider, for one fresh fix. Both results go through
   * updateLocationText, which alone can set the flag again.
   */
  private void loadLocationForOverlay() {
    if (locationView == null) return;
    hasReadableLocation = false;
    if (!hasLocationPermission()) {
      locationView.setText("地址：未授权");
      showLocationWarning();
      return;
    }
    try {
      LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
      if (manager == null) {
        locationView.setText("地址：不可用");
        return;
      }
      Location best = null;
      for (String provider : manager.getProviders(true)) {
        try {
          Location location = manager.getLastKnownLocation(provider);
          if (location == null) continue;
          if (best == null || location.getTime() > best.getTime()) best = location;
        } catch (Exception ignored) {
        }
      }
      if (best != null) {
        updateLocationText(best);
      } else {
        locationView.setText("地址：获取中...");
      }
      String provider = null;
      if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        provider = LocationManager.GPS_PROVIDER;
      } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        provider = LocationManager.NETWORK_PROVIDER;
      }
      if (provider == null) {
        // With no provider enabled but a cached fix found, the warning is not shown, because that
        // cached fix is already being geocoded.
        if (best == null) {
          locationView.setText("地址：请开启定位");
          showLocationWarning();
        }
        return;
      }
      // A request still waiting for its fix is replaced, so taps on record pile up no listeners.
      if (locationListener != null) manager.removeUpdates(locationListener);
      // A null looper delivers the single update on the calling thread's looper, which here is the
      // main thread.
      manager.requestSingleUpdate(provider, locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { updateLocationText(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
      }, null);
    } catch (SecurityException ignored) {
      locationView.setText("地址：未授权");
    } catch (Exception ignored) {
      locationView.setText("地址：获取失败");
    }
  }

  /**
   * Shows a resolving placeholder, then geocodes on a worker thread. All non-blank address lines
   * are joined; if there are none, the administrative fields are joined instead. Any exception
   * leaves the failure text in place.
   */
  private void updateLocationText(Location location) {
    if (location == null || locationView == null) return;
    runOnUiThread(() -> locationView.setText("地址：解析中..."));
    new Thread(() -> {
      String next = "地址：获取失败";
      try {
        Geocoder geocoder = new Geocoder(this, Locale.CHINA);
        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        if (addresses != null && !addresses.isEmpty()) {
          Address address = addresses.get(0);
          StringBuilder part = new StringBuilder();
          int maxLine = address.getMaxAddressLineIndex();
          if (maxLine >= 0) {
            for (int i = 0; i <= maxLine; i++) {
              String line = address.getAddressLine(i);
              if (line != null && line.trim().length() > 0) part.append(line.trim());
            }
          }
          if (part.length() == 0) {
            appendAddressPart(part, address.getAdminArea());
            appendAddressPart(part, address.getLocality());
            appendAddressPart(part, address.getSubLocality());
            appendAddressPart(part, address.getThoroughfare());
            appendAddressPart(part, address.getFeatureName());
          }
          if (part.length() > 0) next = "地址：" + part.toString();
        }
      } catch (Exception ignored) {
      }
      final String finalText = next;
      runOnUiThread(() -> {
        locationView.setText(finalText);
        // The readable flag is derived from the final text itself, so placeholder and failure
        // texts leave recording blocked.
        hasReadableLocation = isReadableAddressText(finalText);
        if (hasReadableLocation) hideLocationWarning();
      });
    }).start();
  }

  /**
   * Accepts only text that starts with the address prefix, has content beyond those three
   * characters, and contains none of the placeholder or failure phrases that this class writes
   * into locationView itself.
   */
  private boolean isReadableAddressText(String value) {
    if (value == null) return false;
    String text = value.trim();
    if (!text.startsWith("地址：")) return false;
    if (text.length() <= 3) return false;
    if (text.contains("定位中") || text.contains("解析中") || text.contains("获取中")) return false;
    if (text.contains("获取失败") || text.contains("请开启定位") || text.contains("未授权") || text.contains("不可用")) return false;
    return true;
  }

  private void showLocationWarning() {
    if (centerWarningView == null) return;
    centerWarningView.setVisibility(View.VISIBLE);
    centerWarningView.bringToFront();
  }

  private void hideLocationWarning() {
    if (centerWarningView != null) centerWarningView.setVisibility(View.GONE);
  }

  /**
   * Skips null, blank and already-contained parts. For example, when locality repeats text already
   * present from the admin area, it is not appended a second time.
   */
  private void appendAddressPart(StringBuilder target, String value) {
    if (value == null) return;
    String part = value.trim();
    if (part.length() == 0) return;
    if (target.indexOf(part) >= 0) return;
    target.append(part);
  }

  private boolean hasLocationPermission() {
    // Either fine or coarse location permission is enough for the lookup.
    return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private void updateDateTimeOverlay() {
    if (dateTimeView != null) dateTimeView.setText("时间：" + dateTimeFormat.format(new Date()));
  }

  /**
   * Keeps the smallest size whose area is at least 640*480 = 307200 pixels, seeded with the first
   * listed size. For [1920x1080, 640x480, 1280x720] and for [320x240, 640x480] it returns 640x480.
   * The first entry stays selected only when no size reaches the target.
   */
  private Camera.Size choosePreviewSize(Camera.Parameters params) {
    Camera.Size selected = null;
    for (Camera.Size size : params.getSupportedPreviewSizes()) {
      if (selected == null) selected = size;
      int area = size.width * size.height;
      int target = 640 * 480;
      int selectedArea = selected.width * selected.height;
      if (area >= target && (area < selectedArea || selectedArea < target)) selected = size;
    }
    return selected;
  }

  /**
   * Throttled to FRAME_INTERVAL_MS, and skipped when no recorder surface exists. The NV21 preview
   * is converted to a JPEG at quality 72, decoded to a Bitmap, turned upright, and drawn with the
   * overlays onto the recorder surface, which posts it to the encoder.
   */
  private void renderWatermarkedFrame(byte[] data) {
    long now = System.currentTimeMillis();
    if (now - lastEncodedFrameAt < FRAME_INTERVAL_MS || recorderSurface == null) return;
    lastEncodedFrameAt = now;
    Canvas canvas = null;
    Bitmap frame = null;
    try {
      YuvImage yuv = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      yuv.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 72, out);
      byte[] jpeg = out.toByteArray();
      Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
      if (source == null) return;
      // Rotate the front-camera frame upright and mirror it horizontally.
      Matrix matrix = new Matrix();
      matrix.postRotate(270);
      matrix.postScale(-1, 1);
      // The rotation swaps the dimensions, so a 640x480 preview becomes a 480x640 portrait bitmap.
      frame = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
      if (frame != source) source.recycle();

      canvas = recorderSurface.lockCanvas(null);
      drawVideoFrame(canvas, frame);
    } catch (Exception ignored) {
    } finally {
      // The canvas is posted in finally, so a drawing failure still releases the surface lock.
      if (canvas != null) {
        try {
          recorderSurface.unlockCanvasAndPost(canvas);
        } catch (Exception ignored) {
        }
      }
      if (frame != null) frame.recycle();
    }
  }

  /**
   * Clears to black, then draws the frame cover-scaled, then the top and bottom overlays, so the
   * overlays always sit above the image.
   */
  private void drawVideoFrame(Canvas canvas, Bitmap frame) {
    if (canvas == null || frame == null) return;
    canvas.drawColor(Color.BLACK);
    Rect dst = centerCropRect(frame.getWidth(), frame.getHeight(), canvas.getWidth(), canvas.getHeight());
    canvas.drawBitmap(frame, null, dst, bitmapPaint);
    drawTopWatermark(canvas);
    drawScriptWatermark(canvas);
  }


  /**
   * Scales the source to cover the whole view while keeping its aspect ratio, and centers it. For
   * a 480x640 frame on 540x960, the ratios are 0.75 and 0.5625, so outWidth = 720 and left = -90,
   * giving Rect(-90, 0, 630, 960), which crops 90 pixels from each side.
   */
  private Rect centerCropRect(int srcWidth, int srcHeight, int viewWidth, int viewHeight) {
    float srcRatio = srcWidth / (float) Math.max(srcHeight, 1);
    float viewRatio = viewWidth / (float) Math.max(viewHeight, 1);
    if (srcRatio > viewRatio) {
      int outWidth = Math.round(viewHeight * srcRatio);
      int left = (viewWidth - outWidth) / 2;
      return new Rect(left, 0, left + outWidth, viewHeight);
    } else {
      int outHeight = Math.round(viewWidth / srcRatio);
      int top = (viewHeight - outHeight) / 2;
      return new Rect(0, top, viewWidth, top + outHeight);
    }
  }

  private void drawTopWatermark(Canvas canvas) {
    String date = "时间：" + dateTimeFormat.format(new Date());
    // The address is read from the on-screen text, so the video shows exactly what the overlay
    // shows, including a placeholder.
    String location = locationView == null ? "地址：定位中..." : locationView.getText().toString();
    overlayPaint.setColor(Color.WHITE);
    overlayPaint.setTextSize(spForVideo(13));
    overlayPaint.setFakeBoldText(false);
    overlayBgPaint.setColor(Color.argb(180, 0, 0, 0));

    float pad = videoDp(8);
    float lineHeight = overlayPaint.getTextSize() + videoDp(6);
    // The box is as wide as the longer of the two lines plus padding, but never wider than the
    // canvas minus 16 video dp.
    float boxWidth = Math.min(canvas.getWidth() - videoDp(16), Math.max(overlayPaint.measureText(date), overlayPaint.measureText(location)) + pad * 2);
    float boxHeight = pad + lineHeight * 2;
    float left = videoDp(8);
    float top = videoDp(8);
    canvas.drawRect(left, top, left + boxWidth, top + boxHeight, overlayBgPaint);
    float y = top + pad + overlayPaint.getTextSize();
    canvas.drawText(date, left + pad, y, overlayPaint);
    y += lineHeight;
    canvas.drawText(location, left + pad, y, overlayPaint);
  }

  /**
   * On a 540-wide video the box is min(450, 516) = 450 px wide, with up to 5 wrapped lines. Its
   * top is kept at or below y = 120, so it does not rise into the top overlay on short canvases.
   */
  private void drawScriptWatermark(Canvas canvas) {
    overlayPaint.setColor(Color.WHITE);
    overlayPaint.setTextSize(spForVideo(11));
    overlayPaint.setFakeBoldText(false);
    overlayBgPaint.setColor(Color.argb(150, 0, 0, 0));

    float pad = videoDp(8);
    float boxWidth = Math.min(videoDp(300), canvas.getWidth() - videoDp(16));
    float lineHeight = overlayPaint.getTextSize() + videoDp(5);
    ArrayList<String> lines = wrapText(script, boxWidth - pad * 2, overlayPaint, 5);
    float boxHeight = pad * 2 + lineHeight * lines.size();
    float left = videoDp(8);
    float bottom = canvas.getHeight() - videoDp(8);
    float top = Math.max(videoDp(80), bottom - boxHeight);

    canvas.drawRect(left, top, left + boxWidth, top + boxHeight, overlayBgPaint);
    float y = top + pad + overlayPaint.getTextSize();
    for (String line : lines) {
      canvas.drawText(line, left + pad, y, overlayPaint);
      y += lineHeight;
    }
  }

  /**
   * Wraps character by character. When the measured width reaches maxWidth, the overflowing
   * character starts the next line. It stops at maxLines, drops the remaining text, and appends an
   * ellipsis whenever exactly maxLines lines result. Empty input yields one empty line.
   */
  private ArrayList<String> wrapText(String text, float maxWidth, Paint paint, int maxLines) {
    ArrayList<String> lines = new ArrayList<>();
    String source = text == null ? "" : text;
    StringBuilder current = new StringBuilder();
    for (int i = 0; i < source.length(); i++) {
      char ch = source.charAt(i);
      current.append(ch);
      if (paint.measureText(current.toString()) >= maxWidth) {
        if (current.length() > 1) {
          char tail = current.charAt(current.length() - 1);
          current.deleteCharAt(current.length() - 1);
          lines.add(current.toString());
          current.setLength(0);
          current.append(tail);
        } else {
          lines.add(current.toString());
          current.setLength(0);
        }
        if (lines.size() == maxLines) break;
      }
    }
    if (current.length() > 0 && lines.size() < maxLines) lines.add(current.toString());
    if (lines.isEmpty()) lines.add("");
    if (lines.size() == maxLines && source.length() > 0) {
      String last = lines.get(lines.size() - 1);
      if (!last.endsWith("…")) lines.set(lines.size() - 1, last + "…");
    }
    return lines;
  }

  /**
   * Converts sp to screen pixels, then rescales by video width over screen width, so text takes
   * the same share of the width in the video as on screen. For example, with scaledDensity 3 and a
   * 1080 px wide screen, 13 sp gives 39 * 0.5 = 19.5 px.
   */
  private float spForVideo(int sp) {
    return sp * getResources().getDisplayMetrics().scaledDensity * (RECORD_WIDTH / (float) Math.max(getResources().getDisplayMetrics().widthPixels, 1));
  }

  /**
   * Clearing recorderSurface as well makes renderWatermarkedFrame return early instead of drawing
   * onto a released surface.
   */
  private void cleanupRecorder() {
    if (recorder != null) {
      try { recorder.reset(); } catch (Exception ignored) { }
      try { recorder.release(); } catch (Exception ignored) { }
      recorder = null;
      recorderSurface = null;
    }
  }

  private void releaseCamera() {
    if (camera == null) return;
    // The preview callback is removed before the preview stops, so no frame arrives while the
    // camera is being released.
    try { camera.setPreviewCallbackWithBuffer(null); } catch (Exception ignored) { }
    try { camera.stopPreview(); } catch (Exception ignored) { }
    try { camera.release(); } catch (Exception ignored) { }
    camera = null;
  }

  /**
   * Returns the file path and the script that was spoken, so the caller receives the text that
   * matches the video.
   */
  private void finishWithVideo() {
    if (outputFile == null || !outputFile.exists() || outputFile.length() <= 0) {
      Toast.makeText(this, "请先完成录像", Toast.LENGTH_SHORT).show();
      return;
    }
    Intent data = new Intent();
    data.putExtra(EXTRA_VIDEO_PATH, outputFile.getAbsolutePath());
    data.putExtra(EXTRA_SCRIPT, script);
    setResult(RESULT_OK, data);
    finish();
  }

  @Override
  public void onBackPressed() {
    // Back is blocked while recording. Otherwise a dialog confirms cancellation, and its negative
    // button only dismisses the dialog.
    if (recording) {
      Toast.makeText(this, "录像中，请先停止录像", Toast.LENGTH_SHORT).show();
      return;
    }
    new AlertDialog.Builder(this)
      .setTitle("取消录像？")
      .setMessage("取消后申请不会提交，需要重新操作。")
      .setPositiveButton("取消录像", (dialog, which) -> {
        setResult(RESULT_CANCELED);
        finish();
      })
      .setNegativeButton("继续录像", null)
      .show();
  }

  @Override
  protected void onDestroy() {
    // destroyed is set before anything else, so the queued UI runnables, player listeners and
    // utterance callbacks all return early during teardown.
    destroyed = true;
    pendingTtsSpeak = false;
    currentUtteranceId = "";
    clockHandler.removeCallbacks(clockTick);
    stopRecordingIfNeeded();
    releaseCamera();
    stopRemoteScriptAudio();
    LocationManager locations = (LocationManager) getSystemService(LOCATION_SERVICE);
    if (locationListener != null && locations != null) locations.removeUpdates(locationListener);
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }
    super.onDestroy();
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Uses a fixed factor of 540/360 = 1.5, so overlay spacing treats the video as a 360 dp wide
   * screen whatever the device density; videoDp(8) is 12 px.
   */
  private float videoDp(int value) {
    return value * (RECORD_WIDTH / 360.0f);
  }
}
