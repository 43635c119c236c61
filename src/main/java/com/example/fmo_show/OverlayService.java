/*
 * Runs a foreground service that keeps a floating window over other apps showing the current
 * callsign, station name, QTH, bearing and distance, and a status line or live waveform. It also
 * keeps two WebSockets (main and events) open to a host and port held in SharedPreferences, and
 * opens a third audio socket only while the app's own UI is in the background. Intent actions
 * handled in onStartCommand drive every transition, and station state is kept both in fields and
 * in preferences, so a restart with a null intent can rebuild the window. Generation counters let
 * late socket callbacks be told apart from current ones. Reconnects after unexpected closures use
 * exponential backoff on the main-thread handler.
 */
package com.example.fmo_show;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bridge.AndroidCompat;
import app.bridge.BearingView;
import app.bridge.FadeInRunnable;
import app.bridge.NativeAudioSocketListener;
import app.bridge.NativeQsoSocketListener;
import app.bridge.OverlayActionRunnable;
import app.bridge.OverlayClickListener;
import app.bridge.OverlayDragListener;
import app.bridge.OverlayRefreshRunnable;
import app.bridge.PollingTask;
import app.bridge.PrefsProvider;
import app.bridge.WaveformView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * The system creates the service, and onCreate loads the persisted state before the first
 * onStartCommand. Most fields are public, and the service passes itself to every listener and
 * runnable it creates from app.bridge.
 */
public final class OverlayService extends Service {
  private static final String TAG = "FMOOverlay";

  /**
   * One of the intent actions dispatched by onStartCommand. An action that is not one of these
   * falls out of the switch and returns START_STICKY without changing anything.
   */
  private static final String ACTION_START =
      "com.example.fmo_show.overlay.START";

  private static final String ACTION_UPDATE =
      "com.example.fmo_show.overlay.UPDATE";

  private static final String ACTION_CONFIGURE =
      "com.example.fmo_show.overlay.CONFIGURE";

  private static final String ACTION_CONFIGURE_AUDIO =
      "com.example.fmo_show.overlay.CONFIGURE_AUDIO";

  private static final String ACTION_APP_FOREGROUND =
      "com.example.fmo_show.overlay.APP_FOREGROUND";

  private static final String ACTION_APP_BACKGROUND =
      "com.example.fmo_show.overlay.APP_BACKGROUND";

  private static final String ACTION_STOP =
      "com.example.fmo_show.overlay.STOP";

  /**
   * Extra keys: the callsign, station, QTH, last-callsign, count and style keys are read by
   * UPDATE, host, port and protocol by CONFIGURE, the two audio flags by CONFIGURE_AUDIO, and
   * appForeground by START.
   */
  private static final String EXTRA_CALLSIGN =
      "callsign";

  private static final String EXTRA_STATION_NAME =
      "stationName";

  private static final String EXTRA_QTH =
      "qth";

  private static final String EXTRA_LAST_CALLSIGN =
      "lastCallsign";

  private static final String EXTRA_TODAY_QSO_COUNT =
      "todayQsoCount";

  private static final String EXTRA_STYLE =
      "style";

  private static final String EXTRA_HOST =
      "host";

  private static final String EXTRA_PORT =
      "port";

  private static final String EXTRA_PROTOCOL =
      "protocol";

  private static final String EXTRA_APP_FOREGROUND =
      "appForeground";

  private static final String EXTRA_AUDIO_MUTED =
      "audioMuted";

  private static final String EXTRA_MUTE_SELF_AUDIO =
      "muteSelfAudio";

  /**
   * Placeholder for "no callsign". updateOverlayContent shows it as "...", onCreate maps it to an
   * empty currentCallsign, and shouldMuteAudio treats it as nobody transmitting.
   */
  private static final String DEFAULT_CALL =
      "----";

  /**
   * Substituted whenever a station name is blank, both in updateOverlayContent and in
   * refreshOverlay.
   */
  private static final String DEFAULT_STATION =
      "未选择节点";

  /**
   * Default QTH text. updateOverlayContent treats a QTH equal to this constant as empty and shows
   * "..." instead.
   */
  private static final String DEFAULT_QTH =
      "空闲";

  /**
   * The playback format is 8000 Hz, mono, 16-bit PCM, so one second of audio is 8000 * 2 = 16000
   * bytes.
   */
  private static final int SAMPLE_RATE =
      8000;

  /**
   * Frame length used to size audioFrameBytes: 8000 * 2 * 40 / 1000 = 640 bytes per frame.
   */
  private static final int AUDIO_FRAME_MS =
      40;

  /**
   * Reconnect delay before doubling. onSocketClosed computes min(30000, 2000 << attempt), with the
   * exponent capped at 4.
   */
  private static final int RECONNECT_BASE_DELAY_MS =
      2_000;

  private static final int RECONNECT_MAX_DELAY_MS =
      30_000;

  /**
   * How long the waveform keeps showing the level after the last chunk that reached 0.010.
   * onAudioChunk extends speechHoldUntil by this amount.
   */
  private static final long SPEECH_HOLD_MS =
      220L;

  /**
   * Static and volatile so other threads see the latest value. It is set true when the overlay
   * takes over playback in the background and false by stopAudio or when the app returns to the
   * foreground.
   */
  public static volatile boolean audioOwnedByOverlay;

  /**
   * Set in onCreate. onDestroy clears it only if it still points at this instance, so a newer
   * instance is not wiped out by an older one being destroyed.
   */
  public static volatile OverlayService instance;

  /**
   * Set once in onDestroy and never reset.
   */
  public boolean destroyed;

  /**
   * All UI runnables, delayed reconnects and heartbeat removal go through this main-looper
   * handler. onDestroy clears every pending message with removeCallbacksAndMessages(null).
   */
  public final Handler mainHandler =
      new Handler(Looper.getMainLooper());

  /**
   * Runs submitted tasks one at a time, in order. onDestroy calls shutdownNow, which drops queued
   * tasks and interrupts the running one.
   */
  public final ExecutorService executor =
      Executors.newSingleThreadExecutor();

  /**
   * The callsign text last written to the primary view, after normalisation to "..." for
   * placeholders. It is empty until the first update, and this is how updateOverlayContent tells
   * the first fill from a change.
   */
  public String displayedCallsign =
      "";

  public WindowManager windowManager;

  /**
   * Non-null exactly while the overlay window is attached. buildOverlayView returns early when it
   * is set, and disableOverlay and onDestroy null it before removing the view, so a second
   * teardown finds nothing to remove.
   */
  public LinearLayout overlayRoot;

  /**
   * These view references are assigned together at the end of buildOverlayView and nulled together
   * in disableOverlay. updateOverlayContent and updateStatus check them for null and return when
   * the window is gone.
   */
  public LinearLayout callsignBlock;

  public TextView callsignView;

  public TextView stationNameView;

  public TextView qthView;

  public TextView distanceView;

  public BearingView compassView;

  public TextView lastCallsignView;

  public FrameLayout statusFrame;

  public TextView statusText;

  public WaveformView waveformView;

  public TextView closeButton;

  /**
   * The window's layout params. clampOverlayPosition edits x and y in place, and the same object
   * is handed to OverlayDragListener.
   */
  public WindowManager.LayoutParams overlayParams;

  /**
   * Each socket field is set to null before its socket is closed, and closures are matched by
   * generation, so a callback from a closed socket cannot overwrite a newer one.
   */
  public WebSocket mainSocket;

  public WebSocket eventsSocket;

  public WebSocket audioSocket;

  /**
   * True while the app's own UI is shown. START reads it from the appForeground extra (default
   * true), and startAudioSocket refuses to run while it is true.
   */
  public boolean inForeground =
      true;

  /**
   * Lets only one reconnect be pending at a time, even when both the main and events sockets
   * close. closeMainSockets and connectMainSockets clear it.
   */
  public boolean reconnectScheduled =
      false;

  /**
   * Incremented on each scheduled reconnect. onSocketClosed caps the exponent taken from it at 4.
   */
  public int reconnectAttempts =
      0;

  /**
   * Bumped by every closeMainSockets and connectMainSockets. A connect therefore runs close (0 to
   * 1) and then takes ++ (to 2), so the first pair of sockets carries generation 2. onSocketClosed
   * ignores closures whose generation differs.
   */
  public int mainGeneration =
      0;

  /**
   * Bumped by stopAudio and again when startAudioSocket opens a socket. The new value is handed to
   * NativeAudioSocketListener, so events from an earlier audio socket can be recognised as stale.
   */
  public int audioGeneration =
      0;

  /**
   * Created lazily by startAudioSocket and released by stopAudio. Volatile because it is read and
   * replaced from different paths.
   */
  public volatile AudioTrack audioTrack;

  /**
   * Bytes per audio frame, computed in startAudioSocket as max(320, 640) = 640 at the current
   * constants.
   */
  public int audioFrameBytes =
      0;

  /**
   * Playback bookkeeping, reset to false and 0 whenever the track is flushed by muting, recreated
   * or torn down by stopAudio.
   */
  public volatile boolean audioPrimed =
      false;

  public volatile int pendingAudioBytes =
      0;

  /**
   * Smoothed speech level from 0 to 1, written by onAudioChunk and read by updateStatus. stopAudio
   * resets it to 0.
   */
  public volatile float audioLevel =
      0f;

  /**
   * SystemClock.uptimeMillis deadline until which updateStatus still shows audioLevel. 0 means no
   * hold.
   */
  public volatile long speechHoldUntil =
      0L;

  /**
   * Mirror of the persisted callsign. onCreate loads it, and saveStationInfo updates it together
   * with the preference.
   */
  public String callsign =
      DEFAULT_CALL;

  public String stationName =
      DEFAULT_STATION;

  public String qth =
      DEFAULT_QTH;

  /**
   * Maidenhead locator of the remote station. When it is blank, parseGridSquare returns null and
   * no distance or bearing is computed.
   */
  public String remoteGrid =
      "";

  /**
   * Own position, parsed in onCreate from the string preferences localLatitude and localLongitude.
   * If either is null, distance and bearing are skipped.
   */
  public Double localLatitude;

  public Double localLongitude;

  public String lastCallsign =
      DEFAULT_CALL;

  public int todayQsoCount =
      0;

  /**
   * The callsign as shown to listeners, empty instead of the "----" placeholder.
   */
  public String currentCallsign =
      "";

  /**
   * Trimmed own callsign. shouldMuteAudio compares it with the current callsign, ignoring case.
   */
  public String ownCallsign =
      "";

  /**
   * Global mute flag. shouldMuteAudio returns true whenever it is set, and ACTION_CONFIGURE_AUDIO
   * persists it.
   */
  public boolean audioMuted =
      false;

  public boolean muteSelfAudio =
      false;

  /**
   * Pixel-style font, loaded on first use in updateOverlayContent. fontLoadAttempted stops a
   * failed asset load from being retried on every update, and the fallback is monospace.
   */
  public Typeface fusionTypeface;

  public boolean fontLoadAttempted =
      false;

  /**
   * One OkHttpClient, built on first use and shared by the main, events and audio sockets.
   * onDestroy shuts down its dispatcher and evicts its connection pool.
   */
  public final Lazy socketClientProvider =
      LazyKt.lazy(
          () -> new OkHttpClient()
      );

  /**
   * Lazily built preferences holder. prefs() casts its value to SharedPreferences.
   */
  public final Lazy prefsProvider =
      LazyKt.lazy(
          new PrefsProvider(this)
      );

  /**
   * Heartbeat runnable. closeMainSockets and a main-socket closure remove it from mainHandler.
   */
  public final PollingTask heartbeatTask =
      new PollingTask(0, this);

  /**
   * Every method reads and writes state through here. After the first call, the lazy value is
   * cached.
   */
  public final SharedPreferences prefs(
  ) {
    return (SharedPreferences) prefsProvider.getValue();
  }

  /**
   * A started-only service: returning null refuses every bind request.
   */
  @Override
  public final IBinder onBind(
      android.content.Intent intent
  ) {
    return null;
  }

  /**
   * Routes each start request to one branch by action. Most branches return START_STICKY so the
   * system recreates the service after it is killed. A recreated service receives a null intent,
   * which the first branch handles.
   */
  @Override
  public final int onStartCommand(
      android.content.Intent intent,
      int flags,
      int startId
  ) {
    if (
            intent == null
    ) {
      // After a restart there is no word from the app UI, so the service assumes background. That
      // lets startAudioSocket proceed instead of returning on inForeground.
      inForeground = false;

      if (
              prefs()
                      .getBoolean(
                              "enabled",
                              false
                      )
                      &&
                      android.provider.Settings.canDrawOverlays(
                              this
                      )
      ) {
        audioOwnedByOverlay = true;

        // Goes to the foreground before doing window or socket work, so the service is promoted as
        // early as possible in this path.
        startForegroundNotification();
        buildOverlayView();
        startAudioSocket();

        // getString returns the given default when the key is absent. The explicit null checks
        // below cover a stored null.
        String restoredCallsign =
            prefs()
                    .getString(
                            "callsign",
                            DEFAULT_CALL
                    );

        String restoredStation =
            prefs()
                    .getString(
                            "stationName",
                            DEFAULT_STATION
                    );

        String restoredQth =
            prefs()
                    .getString(
                            "qth",
                            DEFAULT_QTH
                    );

        String restoredLastCallsign =
            prefs()
                    .getString(
                            "lastCallsign",
                            DEFAULT_CALL
                    );

        prefs()
                .getInt(
                        "todayQsoCount",
                        0
                );

        String restoredStyle =
            prefs()
                    .getString(
                            "style",
                            "fmo"
                    );

        // Fills the freshly built window from persisted state. This has to come after
        // buildOverlayView, because updateOverlayContent returns silently while the view fields
        // are null.
        updateOverlayContent(
                restoredCallsign
                        ==
                        null
                        ? DEFAULT_CALL
                        :
                        restoredCallsign,

                restoredStation
                        ==
                        null
                        ? DEFAULT_STATION
                        :
                        restoredStation,

                restoredQth
                        ==
                        null
                        ? DEFAULT_QTH
                        :
                        restoredQth,

                restoredLastCallsign
                        ==
                        null
                        ? DEFAULT_CALL
                        :
                        restoredLastCallsign,

                restoredStyle
                        ==
                        null
                        ? "fmo"
                        :
                        restoredStyle
        );

        connectMainSockets();

        // Staying sticky means another kill leads to another null-intent restart through this same
        // branch.
        return START_STICKY;
      }

      // The overlay is disabled or the overlay permission is gone. START_NOT_STICKY keeps the
      // system from restarting a service that would only stop again.
      stopSelf();

      return START_NOT_STICKY;
    }

    // A non-null intent with no action changes nothing and keeps the service sticky.
    String action =
        intent
                .getAction();

    if (
            action == null
    ) {
      return START_STICKY;
    }

    switch (
            action
    ) {
      // disableOverlay persists enabled=false, tears down audio, sockets, window and notification,
      // and calls stopSelf.
      case ACTION_STOP:
        disableOverlay();

        return START_NOT_STICKY;

      // A missing extra falls back to the stored preference, so an intent carrying only one flag
      // leaves the other unchanged.
      case ACTION_CONFIGURE_AUDIO:
        audioMuted =
            intent
                    .getBooleanExtra(
                            EXTRA_AUDIO_MUTED,
                            prefs()
                                    .getBoolean(
                                            "audioMuted",
                                            false
                                    )
                    );

        muteSelfAudio =
            intent
                    .getBooleanExtra(
                            EXTRA_MUTE_SELF_AUDIO,
                            prefs()
                                    .getBoolean(
                                            "muteSelfAudio",
                                            false
                                    )
                    );

        // Persisted before acting, so a later onCreate or a later CONFIGURE_AUDIO intent without
        // extras sees the same values.
        prefs()
                .edit()
                .putBoolean(
                        "audioMuted",
                        audioMuted
                )

                .putBoolean(
                        "muteSelfAudio",
                        muteSelfAudio
                )

                .apply();

        // Muting pauses and flushes the existing track but does not release it, so it can be
        // reused. Unmuting does nothing here. Each call has its own try so a failed pause still
        // lets flush run.
        if (
                audioMuted
        ) {
          AudioTrack track =
              audioTrack;

          if (
                  track
                          !=
                          null
          ) {
            try {
              track
                      .pause();
            } catch (
                    Throwable ignored
            ) {
              // A stale AudioTrack can be in an invalid state.
            }

            try {
              track
                      .flush();
            } catch (
                    Throwable ignored
            ) {
              // A stale AudioTrack can be in an invalid state.
            }

            // Queued audio was flushed, so the playback bookkeeping starts over as if the track
            // were new.
            audioPrimed =
                false;

            pendingAudioBytes =
                0;
          }
        }

        Log.i(
                TAG,
                "Audio preferences synced:"
                        +
                        " muted="
                        +
                        audioMuted
                        +
                        " muteSelf="
                        +
                        muteSelfAudio
        );

        return START_STICKY;

      case ACTION_CONFIGURE:
        // Host and port are saved only as a valid pair: a trimmed non-empty host and a port above
        // 0. Anything else leaves the stored endpoint alone and counts as unchanged.
        String hostExtra =
            intent
                    .getStringExtra(
                            EXTRA_HOST
                    );

        String nextHost =
            hostExtra
                    ==
                    null
                    ? ""
                    :
                    StringsKt.trim(
                            hostExtra
                    )
                            .toString();

        int nextPort =
            intent
                    .getIntExtra(
                            EXTRA_PORT,
                            0
                    );

        String protocolExtra =
            intent
                    .getStringExtra(
                            EXTRA_PROTOCOL
                    );

        String nextProtocol =
            protocolExtra
                    ==
                    null
                    ? ""
                    :
                    StringsKt.trim(
                            protocolExtra
                    )
                            .toString();

        // The check is exact and case-sensitive: only "wss" yields wss. For example "WSS", " ws"
        // before trimming, or an empty extra all become "ws".
        String normalizedProtocol =
            nextProtocol
                    .equals(
                            "wss"
                    )
                    ? "wss"
                    :
                    "ws";

        boolean endpointChanged;

        if (
                !nextHost
                        .isEmpty()
                        &&
                        nextPort
                                >
                                0
        ) {
          String storedHost =
              prefs()
                      .getString(
                              "host",
                              null
                      );

          String currentHost =
              storedHost
                      ==
                      null
                      ? ""
                      :
                      StringsKt.trim(
                              storedHost
                      )
                              .toString();

          int currentPort =
              prefs()
                      .getInt(
                              "port",
                              0
                      );

          // The stored protocol is normalised the same way as the incoming one, so a stored value
          // other than "wss" compares as "ws".
          String currentProtocol =
              "wss".equals(
                      prefs()
                              .getString(
                                      "protocol",
                                      "ws"
                              )
              )
                      ? "wss"
                      :
                      "ws";

          // Any difference among host, port or scheme counts as a change. For example, the same
          // host with the port going from 80 to 81 sets endpointChanged.
          endpointChanged =
              !currentHost
                      .equals(
                              nextHost
                      )
                      ||
                      currentPort
                              !=
                              nextPort
                      ||
                      !currentProtocol
                              .equals(
                                      normalizedProtocol
                              );

          // Written even when nothing changed. apply() updates the in-memory preferences at once,
          // so the shouldConnect and buildWebSocketUrl calls below already see the new endpoint.
          prefs()
                  .edit()
                  .putString(
                          "host",
                          nextHost
                  )

                  .putInt(
                          "port",
                          nextPort
                  )

                  .putString(
                          "protocol",
                          normalizedProtocol
                  )

                  .apply();
        } else {
          endpointChanged =
              false;
        }

        // Nothing connects when the overlay is disabled, the permission is missing or the endpoint
        // is incomplete, but the new endpoint stays saved for later.
        if (
                shouldConnect()
        ) {
          if (
                  endpointChanged
          ) {
            Log.i(
                    TAG,
                    "Server endpoint changed;"
                            +
                            " restarting native sockets"
            );

            // The forced close is needed because connectMainSockets returns early while both
            // sockets exist, which would otherwise keep them on the old endpoint.
            closeMainSockets(
                    "restart"
            );

            connectMainSockets();
          } else {
            // With the same endpoint, this call only opens sockets if at least one is missing.
            // Otherwise it returns at once.
            connectMainSockets();
          }
        }

        return START_STICKY;

      case ACTION_APP_FOREGROUND:
        // The app UI takes over playback. stopAudio also clears audioOwnedByOverlay, and closes
        // the audio socket and releases the track.
        inForeground = true;
        audioOwnedByOverlay = false;

        stopAudio(
                "Flutter foreground owns audio"
        );

        // Without the overlay permission, the window manager refuses the window, so none is built.
        if (
                prefs()
                        .getBoolean(
                                "enabled",
                                false
                        )
                        &&
                        android.provider.Settings.canDrawOverlays(
                                this
                        )
        ) {
          // Rebuilding is cheap when the window already exists, because buildOverlayView returns
          // early. This call reposts the notification with the foreground text.
          startForegroundNotification();
          buildOverlayView();
          connectMainSockets();
        }

        return START_STICKY;

      case ACTION_APP_BACKGROUND:
        // inForeground must be false before startAudioSocket below, which returns immediately
        // while it is true.
        inForeground = false;
        audioOwnedByOverlay = true;

        if (
                prefs()
                        .getBoolean(
                                "enabled",
                                false
                        )
                        &&
                        android.provider.Settings.canDrawOverlays(
                                this
                        )
        ) {
          startForegroundNotification();
          buildOverlayView();
          connectMainSockets();
          startAudioSocket();
        }

        return START_STICKY;

      case ACTION_START:
        // Without the extra, START assumes the app UI is in the foreground, so no audio socket is
        // opened.
        inForeground =
            intent
                    .getBooleanExtra(
                            EXTRA_APP_FOREGROUND,
                            true
                    );

        // Without the permission, enabled=false is persisted as well, so a later null-intent
        // restart, shouldConnect and startAudioSocket all back off.
        if (
                !android.provider.Settings.canDrawOverlays(
                        this
                )
        ) {
          prefs()
                  .edit()
                  .putBoolean(
                          "enabled",
                          false
                  )
                  .apply();

          stopSelf();

          return START_NOT_STICKY;
        }

        // Persisted before connecting, because connectMainSockets (through shouldConnect) and
        // startAudioSocket both read the enabled flag.
        prefs()
                .edit()
                .putBoolean(
                        "enabled",
                        true
                )
                .apply();

        startForegroundNotification();
        buildOverlayView();

        String startCallsign =
            prefs()
                    .getString(
                            "callsign",
                            DEFAULT_CALL
                    );

        String startStation =
            prefs()
                    .getString(
                            "stationName",
                            DEFAULT_STATION
                    );

        String startQth =
            prefs()
                    .getString(
                            "qth",
                            DEFAULT_QTH
                    );

        String startLastCallsign =
            prefs()
                    .getString(
                            "lastCallsign",
                            DEFAULT_CALL
                    );

        prefs()
                .getInt(
                        "todayQsoCount",
                        0
                );

        String startStyle =
            prefs()
                    .getString(
                            "style",
                            "fmo"
                    );

        updateOverlayContent(
                startCallsign
                        ==
                        null
                        ? DEFAULT_CALL
                        :
                        startCallsign,

                startStation
                        ==
                        null
                        ? DEFAULT_STATION
                        :
                        startStation,

                startQth
                        ==
                        null
                        ? DEFAULT_QTH
                        :
                        startQth,

                startLastCallsign
                        ==
                        null
                        ? DEFAULT_CALL
                        :
                        startLastCallsign,

                startStyle
                        ==
                        null
                        ? "fmo"
                        :
                        startStyle
        );

        connectMainSockets();

        // Exactly one side owns playback. In the foreground, the service drops any audio socket
        // and track. In the background, it opens the audio socket itself.
        if (
                inForeground
        ) {
          audioOwnedByOverlay = false;

          stopAudio(
                  "Flutter foreground owns audio"
          );
        } else {
          audioOwnedByOverlay = true;

          startAudioSocket();
        }

        return START_STICKY;

      case ACTION_UPDATE:
        // Each extra that is missing falls back to the stored preference and then to the built-in
        // default, so an update can change one field and keep the rest.
        String nextCallsign =
            intent
                    .getStringExtra(
                            EXTRA_CALLSIGN
                    );

        if (
                nextCallsign
                        ==
                        null
        ) {
          nextCallsign =
              prefs()
                      .getString(
                              "callsign",
                              DEFAULT_CALL
                      );

          if (
                  nextCallsign
                          ==
                          null
          ) {
            nextCallsign =
                    DEFAULT_CALL;
          }
        }

        String nextStationName =
            intent
                    .getStringExtra(
                            EXTRA_STATION_NAME
                    );

        if (
                nextStationName
                        ==
                        null
        ) {
          nextStationName =
              prefs()
                      .getString(
                              "stationName",
                              DEFAULT_STATION
                      );

          if (
                  nextStationName
                          ==
                          null
          ) {
            nextStationName =
                    DEFAULT_STATION;
          }
        }

        String nextQth =
            intent
                    .getStringExtra(
                            EXTRA_QTH
                    );

        if (
                nextQth
                        ==
                        null
        ) {
          nextQth =
              prefs()
                      .getString(
                              "qth",
                              DEFAULT_QTH
                      );

          if (
                  nextQth
                          ==
                          null
          ) {
            nextQth =
                    DEFAULT_QTH;
          }
        }

        // The last callsign is trimmed. An empty value or "----" falls back to the stored one, so
        // an update cannot blank it. For example, an extra of "   " becomes "" and the stored
        // value is used.
        String nextLastCallsign =
            intent
                    .getStringExtra(
                            EXTRA_LAST_CALLSIGN
                    );

        if (
                nextLastCallsign
                        !=
                        null
        ) {
          nextLastCallsign =
              StringsKt.trim(
                      nextLastCallsign
              )
                      .toString();
        }

        if (
                nextLastCallsign
                        ==
                        null
        ) {
          nextLastCallsign =
                  "";
        }

        if (
                nextLastCallsign.length()
                        >
                        0
                        &&
                        !nextLastCallsign
                                .equals(
                                        "----"
                                )
        ) {
          // 有效的 last QSO，保持不变。
        } else {
          nextLastCallsign =
              prefs()
                      .getString(
                              "lastCallsign",
                              DEFAULT_CALL
                      );

          if (
                  nextLastCallsign
                          ==
                          null
          ) {
            nextLastCallsign =
                    DEFAULT_CALL;
          }
        }

        // -1 marks an absent extra, and any negative value falls back to the stored count. For
        // example, an explicit -5 is replaced.
        int nextTodayQsoCount =
            intent
                    .getIntExtra(
                            EXTRA_TODAY_QSO_COUNT,
                            -1
                    );

        if (
                nextTodayQsoCount
                        <
                        0
        ) {
          nextTodayQsoCount =
              prefs()
                      .getInt(
                              "todayQsoCount",
                              0
                      );
        }

        String nextStyle =
            intent
                    .getStringExtra(
                            EXTRA_STYLE
                    );

        if (
                nextStyle
                        ==
                        null
        ) {
          nextStyle =
              prefs()
                      .getString(
                              "style",
                              "fmo"
                      );

          if (
                  nextStyle
                          ==
                          null
          ) {
            nextStyle =
                    "fmo";
          }
        }

        // Saved before the permission check, so the new state survives even when no window can be
        // shown.
        saveStationInfo(
                nextCallsign,
                nextStationName,
                nextQth,
                nextLastCallsign,
                nextTodayQsoCount,
                nextStyle
        );

        // Without the overlay permission, nothing touches the window manager, and the service
        // still stays sticky.
        if (
                !android.provider.Settings.canDrawOverlays(
                        this
                )
        ) {
          return START_STICKY;
        }

        startForegroundNotification();
        buildOverlayView();

        // todayQsoCount is saved above but is not passed to updateOverlayContent, whose signature
        // has no count parameter.
        updateOverlayContent(
                nextCallsign,
                nextStationName,
                nextQth,
                nextLastCallsign,
                nextStyle
        );

        return START_STICKY;
    }

    return START_STICKY;
  }

  /**
   * Runs once per instance before any onStartCommand. It publishes the instance, creates the
   * notification channel and loads every persisted field.
   */
  @Override
  public final void onCreate(
  ) {
    super.onCreate();

    instance =
        this;

    windowManager =
        (WindowManager)
                getSystemService(
                        WINDOW_SERVICE
                );

    // Android O and later need a notification channel before startForeground can post. The channel
    // is built here and kept quiet: no sound, no badge.
    if (
            Build.VERSION.SDK_INT
                    >=
                    Build.VERSION_CODES.O
    ) {
      NotificationManager manager =
          getSystemService(
                  NotificationManager.class
          );

      // IMPORTANCE_LOW keeps the notification from making sound. Creating a channel that already
      // exists with the same id is allowed and does not reset it.
      NotificationChannel channel =
          new NotificationChannel(
                  "fmo_overlay",
                  "FMO Show 悬浮呼号",
                  NotificationManager.IMPORTANCE_LOW
          );

      channel.setSound(
              null,
              null
      );

      channel.setShowBadge(
              false
      );

      manager
              .createNotificationChannel(
                      channel
              );
    }

    // The same null-to-default pattern as onStartCommand, applied to the field mirrors here
    // instead of local variables.
    String initialCallsign =
        prefs()
                .getString(
                        "callsign",
                        DEFAULT_CALL
                );

    callsign =
        initialCallsign
                ==
                null
                ? DEFAULT_CALL
                :
                initialCallsign;

    String initialStation =
        prefs()
                .getString(
                        "stationName",
                        DEFAULT_STATION
                );

    stationName =
        initialStation
                ==
                null
                ? DEFAULT_STATION
                :
                initialStation;

    String initialQth =
        prefs()
                .getString(
                        "qth",
                        DEFAULT_QTH
                );

    qth =
        initialQth
                ==
                null
                ? DEFAULT_QTH
                :
                initialQth;

    String initialLastCallsign =
        prefs()
                .getString(
                        "lastCallsign",
                        DEFAULT_CALL
                );

    lastCallsign =
        initialLastCallsign
                ==
                null
                ? DEFAULT_CALL
                :
                initialLastCallsign;

    todayQsoCount =
        prefs()
                .getInt(
                        "todayQsoCount",
                        0
                );

    // The callsign placeholder means nobody is speaking: currentCallsign stays empty.
    currentCallsign =
        DEFAULT_CALL.equals(
                callsign
        )
                ? ""
                :
                callsign;

    // The own callsign is trimmed once at load time, so shouldMuteAudio can compare it directly.
    String initialOwnCallsign =
        prefs()
                .getString(
                        "ownCallsign",
                        ""
                );

    String trimmedOwnCallsign =
        initialOwnCallsign
                ==
                null
                ? null
                :
                StringsKt.trim(
                                initialOwnCallsign
                        )
                        .toString();

    ownCallsign =
        trimmedOwnCallsign
                ==
                null
                ? ""
                :
                trimmedOwnCallsign;

    // Coordinates are stored as strings, so they are parsed here. An absent key leaves the
    // coordinate null.
    String initialLatitude =
        prefs()
                .getString(
                        "localLatitude",
                        null
                );

    Double parsedLatitude =
        null;

    if (
            initialLatitude
                    !=
                    null
    ) {
      try {
        // A coordinate is parsed only when StringsKt.toDoubleOrNull accepts the string. A value that still fails
        // to parse leaves the coordinate null, and distance and bearing are then skipped.
        if (
                StringsKt.toDoubleOrNull(
                        initialLatitude
                ) != null
        ) {
          parsedLatitude =
              Double.parseDouble(
                      initialLatitude
              );
        }
      } catch (
              NumberFormatException ignored
      ) {
        parsedLatitude =
            null;
      }
    }

    localLatitude =
        parsedLatitude;

    String initialLongitude =
        prefs()
                .getString(
                        "localLongitude",
                        null
                );

    Double parsedLongitude =
        null;

    if (
            initialLongitude
                    !=
                    null
    ) {
      try {
        // Longitude uses the same check-then-parse pattern as latitude.
        if (
                StringsKt.toDoubleOrNull(
                        initialLongitude
                ) != null
        ) {
          parsedLongitude =
              Double.parseDouble(
                      initialLongitude
              );
        }
      } catch (
              NumberFormatException ignored
      ) {
        parsedLongitude =
            null;
      }
    }

    localLongitude =
        parsedLongitude;

    // The audio flags are loaded so shouldMuteAudio works before any CONFIGURE_AUDIO intent
    // arrives.
    audioMuted =
        prefs()
                .getBoolean(
                        "audioMuted",
                        false
                );

    muteSelfAudio =
        prefs()
                .getBoolean(
                        "muteSelfAudio",
                        false
                );
  }

  /**
   * Called when the user removes the app's task. The service treats that as background, takes over
   * playback and makes sure the sockets are open.
   */
  @Override
  public final void onTaskRemoved(
      Intent rootIntent
  ) {
    inForeground =
        false;

    audioOwnedByOverlay = true;

    connectMainSockets();
    startAudioSocket();

    super.onTaskRemoved(
            rootIntent
    );
  }

  /**
   * On a configuration change, such as rotation, an OverlayActionRunnable with code 2 is posted to
   * the root view's queue. It runs on the UI thread after the current dispatch finishes. Nothing
   * happens without a window.
   */
  @Override
  public final void onConfigurationChanged(
      Configuration newConfig
  ) {
    super.onConfigurationChanged(
            newConfig
    );

    LinearLayout root =
        overlayRoot;

    if (
            root
                    !=
                    null
    ) {
      root.post(
              new OverlayActionRunnable(
                      2,
                      this
              )
      );
    }
  }

  /**
   * Teardown order matters. The flag and instance are cleared first, then the audio and main
   * sockets close (bumping both generations), and only then is the handler emptied.
   */
  @Override
  public final void onDestroy(
  ) {
    destroyed =
        true;

    if (
            instance
                    ==
                    this
    ) {
      instance =
              null;
    }

    stopAudio(
            "service destroyed"
    );

    closeMainSockets(
            "service destroyed"
    );

    // Coming after stopAudio, this also drops the UI runnable that stopAudio just posted, along
    // with any pending reconnect or heartbeat.
    mainHandler
            .removeCallbacksAndMessages(
                    null
            );

    // The field is cleared before removal, so other code sees no window even if removeView throws.
    LinearLayout root =
        overlayRoot;

    overlayRoot =
            null;

    if (
            root
                    !=
                    null
    ) {
      try {
        windowManager
                .removeView(
                        root
                );
      } catch (
              Throwable ignored
      ) {
        // The overlay view may already be detached; cleanup continues.
      }
    }

    executor
            .shutdownNow();

    // The client's dispatcher threads and pooled connections are released so nothing outlives the
    // service. Any failure here is swallowed.
    try {
      ((OkHttpClient) socketClientProvider.getValue())
                      .dispatcher()
                      .executorService()

              .shutdown();

      ((OkHttpClient) socketClientProvider.getValue())
              .connectionPool()
              .evictAll();
    } catch (
            Throwable ignored
    ) {
      // Connection-pool shutdown must not interrupt service destruction.
    }

    super.onDestroy();
  }

  /**
   * Called on many paths. Each call reposts notification 12126 and calls startForeground, so the
   * text follows the current inForeground value.
   */
  public final void startForegroundNotification(
  ) {
    // The package's launch intent is preferred, with MainActivity as the fallback when the package
    // manager has none.
    Intent launchIntent =
        getPackageManager()
                .getLaunchIntentForPackage(
                        getPackageName()
                );

    if (
            launchIntent
                    ==
                    null
    ) {
      launchIntent =
              new Intent(
                      this,
                      MainActivity.class
              );
    }

    // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with SINGLE_TOP
    // brings back an existing instance instead of stacking a new one.
    launchIntent
            .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            |

                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                            |

                            Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_UPDATE_CURRENT
    // refreshes the extras of an existing PendingIntent with the same request code.
    PendingIntent pendingIntent =
        PendingIntent
                .getActivity(
                        this,
                        12126,
                        launchIntent,
                        PendingIntent
                                .FLAG_UPDATE_CURRENT
                                |

                                PendingIntent
                                        .FLAG_IMMUTABLE
                );

    Notification notification;

    // From Android O, the builder comes from AndroidCompat, while older releases use the plain
    // Notification.Builder. Both chains set the same fields.
    if (
            android.os.Build.VERSION.SDK_INT
                    >=
                    Build.VERSION_CODES.O
    ) {
      notification =
          AndroidCompat
                  .createNotificationBuilder(
                  this
          )

                  .setSmallIcon(
                          android.R.drawable.ic_dialog_info
                  )

                  .setContentTitle(
                          "FMO Show 悬浮呼号"
                  )

                  .setContentText(
                          inForeground
                                  ? "悬浮窗口正在运行"
                                  :
                                  "后台 FMO 数据连接正在运行"
                  )

                  .setContentIntent(
                          pendingIntent
                  )

                  .setOngoing(
                          true
                  )

                  .setCategory(
                          Notification
                                  .CATEGORY_SERVICE
                  )

                  .build();
    } else {
      notification =
          new Notification
                  .Builder(
                  this
          )

                  .setSmallIcon(
                          android.R.drawable.ic_dialog_info
                  )

                  .setContentTitle(
                          "FMO Show 悬浮呼号"
                  )

                  .setContentText(
                          inForeground
                                  ? "悬浮窗口正在运行"
                                  :
                                  "后台 FMO 数据连接正在运行"
                  )

                  .setContentIntent(
                          pendingIntent
                  )

                  .setOngoing(
                          true
                  )

                  .setCategory(
                          Notification
                                  .CATEGORY_SERVICE
                  )

                  .build();
    }

    startForeground(
            12126,

            notification
    );
  }

  /**
   * Builds the whole view tree once and adds it to the window manager. Later calls return at the
   * first check, so callers may invoke it freely.
   */
  public final void buildOverlayView(
  ) {
    if (
            overlayRoot
                    !=
                    null
    ) {
      return;
    }

    // All sizes are in dp, and each is rounded separately by dp(). At density 2, content is 520
    // px, the side column 172 px and the callsign column 520 - 172 = 348 px.
    int contentWidth =
        dp(260);

    int sideBlockWidth =
        dp(86);

    int communicationWidth =
        contentWidth
                -
                sideBlockWidth;

    int contentHeight =
        dp(116);

    LinearLayout root =
        new LinearLayout(
                this
        );

    root
            .setOrientation(
                    LinearLayout.VERTICAL
            );

    root
            .setGravity(
                    Gravity.CENTER_HORIZONTAL
            );

    // Clipping to the outline makes children follow the root background's rounded corners.
    root.setElevation(dp(8));
    root.setClipToOutline(true);

    LinearLayout callsignRow =
            new LinearLayout(this);

    callsignRow
            .setOrientation(
                    LinearLayout
                            .HORIZONTAL
            );

    callsignRow
            .setGravity(
                    Gravity.CENTER_VERTICAL
            );

    LinearLayout communicationBlock =
            new LinearLayout(this);

    communicationBlock
            .setOrientation(
                    LinearLayout
                            .VERTICAL
            );

    communicationBlock
            .setGravity(
                    Gravity.CENTER_HORIZONTAL
            );

    communicationBlock
            .setMinimumHeight(
                    contentHeight
            );

    communicationBlock
            .setPadding(
                    dp(2),
                    dp(8),
                    dp(2),
                    dp(7)
            );

    // The primary callsign is created at 37 sp. updateOverlayContent later shrinks it and
    // stretches it horizontally to fit.
    TextView primaryCallsign =
        createTextView(
                37f,
                true
        );

    primaryCallsign
            .setMinWidth(
                    communicationWidth
            );

    primaryCallsign
            .setMaxWidth(
                    communicationWidth
            );

    primaryCallsign
            .setGravity(
                    Gravity.CENTER
            );

    primaryCallsign
            .setTextAlignment(
                    View.TEXT_ALIGNMENT_CENTER
            );

    primaryCallsign
            .setMaxLines(
                    1
            );

    primaryCallsign
            .setSingleLine(
                    true
            );

    primaryCallsign
            .setIncludeFontPadding(
                    true
            );

    primaryCallsign
            .setPadding(
                    dp(3),
                    dp(8),
                    dp(3),
                    dp(2)
            );

    primaryCallsign
            .setEllipsize(
                    TextUtils
                            .TruncateAt.MARQUEE
            );

    // -1 makes the marquee repeat forever. A marquee only scrolls while its view is selected,
    // hence the setSelected(true) that follows.
    primaryCallsign
            .setMarqueeRepeatLimit(
                    -1
            );

    primaryCallsign
            .setSelected(
                    true
            );

    primaryCallsign
            .setLetterSpacing(
                    0.02f
            );

    TextView lastCallsign =
        createTextView(
                16f,
                true
        );

    lastCallsign
            .setMinWidth(
                    communicationWidth
            );

    lastCallsign
            .setMaxWidth(
                    communicationWidth
            );

    lastCallsign
            .setGravity(
                    Gravity.CENTER
            );

    lastCallsign
            .setTextAlignment(
                    View.TEXT_ALIGNMENT_CENTER
            );

    lastCallsign
            .setMaxLines(
                    1
            );

    lastCallsign
            .setSingleLine(
                    true
            );

    lastCallsign
            .setIncludeFontPadding(
                    true
            );

    lastCallsign
            .setPadding(
                    dp(10),
                    dp(1),
                    dp(10),
                    dp(3)
            );

    lastCallsign
            .setEllipsize(
                    TextUtils
                            .TruncateAt.MARQUEE
            );

    lastCallsign
            .setMarqueeRepeatLimit(
                    -1
            );

    lastCallsign
            .setSelected(
                    true
            );

    // Height 0 with weight 1 lets the primary callsign take all the block height left after the
    // wrap-content last-callsign line.
    communicationBlock
            .addView(
                    primaryCallsign,

                    new LinearLayout
                            .LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            1f
                    )
            );

    communicationBlock
            .addView(
                    lastCallsign,

                    new LinearLayout
                            .LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
            );

    LinearLayout navigationBlock =
            new LinearLayout(this);

    navigationBlock
            .setOrientation(
                    LinearLayout
                            .VERTICAL
            );

    navigationBlock
            .setGravity(
                    Gravity.CENTER_HORIZONTAL
            );

    LinearLayout compassBlock =
            new LinearLayout(this);

    compassBlock
            .setOrientation(
                    LinearLayout
                            .VERTICAL
            );

    compassBlock
            .setGravity(
                    Gravity.CENTER_HORIZONTAL
            );

    compassBlock
            .setMinimumHeight(
                    dp(82)
            );

    compassBlock
            .setPadding(
                    dp(6),
                    dp(4),
                    dp(6),
                    dp(3)
            );

    // The compass shows the bearing. updateOverlayContent writes its bearing, active and style
    // fields and then invalidates it.
    BearingView compassView =
            new BearingView(this);

    compassView
            .setContentDescription(
                    "当前通联方位指南针"
            );

    TextView distance =
        createTextView(
                9f,
                false
        );

    distance
            .setMinWidth(
                    sideBlockWidth
            );

    distance
            .setMaxWidth(
                    sideBlockWidth
            );

    distance
            .setGravity(
                    Gravity.CENTER
            );

    distance
            .setTextAlignment(
                    View.TEXT_ALIGNMENT_CENTER
            );

    distance.setMaxLines(1);
    distance.setSingleLine(true);

    distance
            .setEllipsize(
                    TextUtils
                            .TruncateAt.MARQUEE
            );

    distance
            .setMarqueeRepeatLimit(
                    -1
            );

    distance
            .setSelected(
                    true
            );

    distance
            .setIncludeFontPadding(
                    true
            );

    distance
            .setPadding(
                    dp(4),
                    dp(2),
                    dp(4),
                    dp(2)
            );

    compassBlock
            .addView(
                    compassView,

                    new LinearLayout
                            .LayoutParams(
                            dp(52),
                            dp(50)
                    )
            );

    compassBlock
            .addView(
                    distance,

                    new LinearLayout
                            .LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
            );

    TextView qth =
        createTextView(
                11f,
                false
        );

    qth
            .setMinWidth(
                    sideBlockWidth
            );

    qth
            .setMaxWidth(
                    sideBlockWidth
            );

    qth
            .setMinHeight(
                    dp(28)
            );

    qth
            .setGravity(
                    Gravity.CENTER
            );

    qth
            .setTextAlignment(
                    View.TEXT_ALIGNMENT_CENTER
            );

    qth.setMaxLines(1);
    qth.setSingleLine(true);

    qth
            .setEllipsize(
                    TextUtils
                            .TruncateAt.MARQUEE
            );

    qth
            .setMarqueeRepeatLimit(
                    -1
            );

    qth
            .setSelected(
                    true
            );

    qth
            .setIncludeFontPadding(
                    false
            );

    qth
            .setPadding(
                    dp(6),
                    dp(7),
                    dp(6),
                    dp(7)
            );

    navigationBlock
            .addView(
                    compassBlock,

                    new LinearLayout
                            .LayoutParams(
                            sideBlockWidth,

                            dp(82)
                    )
            );

    // QTH takes the side column's remaining height: roughly 116 - 82 = 34 dp below the compass
    // block, subject to per-value rounding.
    LinearLayout.LayoutParams qthParams =
        new LinearLayout
                .LayoutParams(
                sideBlockWidth,

                contentHeight
                        -
                        dp(82)
        );

    qthParams
            .topMargin =
                    0;

    navigationBlock
            .addView(
                    qth,

                    qthParams
            );

    callsignRow
            .addView(
                    communicationBlock,

                    new LinearLayout
                            .LayoutParams(
                            communicationWidth,

                            contentHeight
                    )
            );

    LinearLayout.LayoutParams navigationParams =
        new LinearLayout
                .LayoutParams(
                sideBlockWidth,

                contentHeight
        );

    navigationParams
            .setMarginStart(
                    0
            );

    callsignRow
            .addView(
                    navigationBlock,

                    navigationParams
            );

    FrameLayout stationNameFrame =
        new FrameLayout(
                this
        );

    TextView stationName =
        createTextView(
                16f,
                true
        );

    stationName
            .setMinWidth(
                    contentWidth
            );

    stationName
            .setMaxWidth(
                    contentWidth
            );

    stationName
            .setMinHeight(
                    dp(42)
            );

    stationName.setMaxLines(1);
    stationName.setSingleLine(true);

    stationName
            .setEllipsize(
                    TextUtils
                            .TruncateAt.MARQUEE
            );

    stationName
            .setMarqueeRepeatLimit(
                    -1
            );

    stationName
            .setSelected(
                    true
            );

    stationName
            .setGravity(
                    Gravity.CENTER
            );

    stationName
            .setTextAlignment(
                    View.TEXT_ALIGNMENT_CENTER
            );

    stationName
            .setIncludeFontPadding(
                    false
            );

    stationName
            .setPadding(
                    dp(10),
                    dp(8),
                    dp(28),
                    dp(8)
            );

    // The close button is a plain TextView with a click listener. OverlayClickListener with code 0
    // handles its taps.
    TextView closeButton =
        new TextView(
                this
        );

    closeButton
            .setText(
                    "×"
            );

    closeButton
            .setTextSize(
                    13f
            );

    closeButton
            .setGravity(
                    Gravity.CENTER
            );

    closeButton
            .setContentDescription(
                    "关闭悬浮呼号窗口"
            );

    closeButton
            .setIncludeFontPadding(
                    false
            );

    closeButton
            .setPadding(
                    dp(4),
                    0,
                    dp(4),
                    0
            );

    closeButton
            .setOnClickListener(
                    new OverlayClickListener(
                            0,
                            this
                    )
            );

    stationNameFrame
            .addView(
                    stationName,

                    new FrameLayout
                            .LayoutParams(
                            contentWidth,
                            FrameLayout.LayoutParams.WRAP_CONTENT,

                            Gravity.CENTER_VERTICAL
                    )
            );

    // A FrameLayout lets the 26 dp close button sit over the top-end corner of the callsign row
    // instead of taking width from it.
    FrameLayout communicationFrame =
        new FrameLayout(
                this
        );

    communicationFrame
            .setMinimumWidth(
                    contentWidth
            );

    communicationFrame
            .addView(
                    callsignRow,

                    new FrameLayout
                            .LayoutParams(
                            contentWidth,
                            FrameLayout.LayoutParams.WRAP_CONTENT,

                            Gravity.TOP
                                    |

                                    Gravity.START
                    )
            );

    FrameLayout.LayoutParams closeParams =
        new FrameLayout
                .LayoutParams(
                dp(26),
                dp(26),

                Gravity.TOP
                        |

                        Gravity.END
        );

    closeParams.topMargin =
            dp(2);

    closeParams
            .setMarginEnd(
                    dp(2)
            );

    communicationFrame
            .addView(
                    closeButton,
                    closeParams
            );

    // The status text and the waveform share one frame. updateStatus makes exactly one of them
    // visible.
    FrameLayout statusFrame =
        new FrameLayout(
                this
        );

    statusFrame
            .setMinimumWidth(
                    contentWidth
            );

    statusFrame
            .setMinimumHeight(
                    dp(30)
            );

    TextView statusText =
        createTextView(
                12f,
                true
        );

    statusText
            .setMinWidth(
                    contentWidth
            );

    statusText
            .setMaxWidth(
                    contentWidth
            );

    statusText
            .setMinHeight(
                    dp(30)
            );

    statusText
            .setGravity(
                    Gravity.CENTER
            );

    statusText
            .setTextAlignment(
                    View.TEXT_ALIGNMENT_CENTER
            );

    statusText
            .setMaxLines(
                    1
            );

    statusText
            .setSingleLine(
                    true
            );

    statusText
            .setIncludeFontPadding(
                    true
            );

    statusText
            .setPadding(
                    dp(8),
                    dp(6),
                    dp(8),
                    dp(8)
            );

    WaveformView waveformView =
            new WaveformView(this);

    waveformView
            .setVisibility(
                    View.GONE
            );

    statusFrame
            .addView(
                    statusText,

                    new FrameLayout
                            .LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,

                            Gravity.CENTER
                    )
            );

    statusFrame
            .addView(
                    waveformView,

                    new FrameLayout
                            .LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            dp(30),

                            Gravity.CENTER
                    )
            );

    root
            .addView(
                    communicationFrame,

                    new LinearLayout
                            .LayoutParams(
                            contentWidth,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
            );

    LinearLayout.LayoutParams stationNameParams =
        new LinearLayout
                .LayoutParams(
                contentWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

    stationNameParams
            .topMargin =
                    0;

    root
            .addView(
                    stationNameFrame,

                    stationNameParams
            );

    LinearLayout.LayoutParams statusParams =
        new LinearLayout
                .LayoutParams(
                contentWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

    statusParams
            .topMargin =
                    0;

    root
            .addView(
                    statusFrame,

                    statusParams
            );

    // TYPE_APPLICATION_OVERLAY is mandatory for overlays from Android O onward. Older releases use
    // TYPE_PHONE.
    int type =
        Build.VERSION.SDK_INT
                >=
                Build.VERSION_CODES.O

                ? WindowManager
                .LayoutParams
                .TYPE_APPLICATION_OVERLAY

                :
                WindowManager
                        .LayoutParams
                        .TYPE_PHONE;

    // NOT_FOCUSABLE leaves key input to the app underneath. LAYOUT_NO_LIMITS lets the window
    // extend past the screen edge, which is why clampOverlayPosition bounds it afterwards.
    WindowManager.LayoutParams params =
        new WindowManager
                .LayoutParams(

                WindowManager
                        .LayoutParams
                        .WRAP_CONTENT,

                WindowManager
                        .LayoutParams
                        .WRAP_CONTENT,

                type,

                WindowManager
                        .LayoutParams
                        .FLAG_NOT_FOCUSABLE
                        |

                        WindowManager
                                .LayoutParams
                                .FLAG_LAYOUT_NO_LIMITS,

                PixelFormat.TRANSLUCENT
        );

    // With TOP|START gravity, x and y are offsets from the top-left corner, which is what
    // clampOverlayPosition assumes.
    params.gravity =
            Gravity.TOP
                    |
                    Gravity.START;

    // The position is restored from the x and y preferences, defaulting to 18 dp and 160 dp.
    params.x =
            prefs()
                    .getInt(
                            "x",
                            dp(18)
                    );

    params.y =
            prefs()
                    .getInt(
                            "y",
                            dp(160)
                    );

    // The drag listener shares the params object with the window and gets fresh Ref holders, so
    // each new window starts with its own touch state.
    OverlayDragListener dragListener =
        new OverlayDragListener(
                new Ref.IntRef(),
                params,
                new Ref.IntRef(),
                new Ref.FloatRef(),
                new Ref.FloatRef(),
                new Ref.BooleanRef(),
                this,
                root
        );

    root.setOnTouchListener(
            dragListener
    );

    // The root has both a touch listener (dragging) and a click listener (OverlayClickListener
    // code 1).
    root.setOnClickListener(
            new OverlayClickListener(
                    1,
                    this
            )
    );

    windowManager
            .addView(
                    root,
                    params
            );

    // The fields are assigned only after addView succeeds. If addView throws, overlayRoot stays
    // null and the next call builds again.
    overlayRoot =
            root;

    this.callsignBlock =
            communicationBlock;

    this.callsignView =
            primaryCallsign;

    this.lastCallsignView =
            lastCallsign;

    this.stationNameView =
            stationName;

    this.qthView =
            qth;

    this.distanceView =
            distance;

    this.compassView =
            compassView;

    this.statusFrame =
            statusFrame;

    this.statusText =
            statusText;

    this.waveformView =
            waveformView;

    this.closeButton =
            closeButton;

    overlayParams =
            params;

    // The window was added at the saved position, so the clamped one is handed on to it.
    clampOverlayPosition();

    // Reapplies the params so the clamped x and y take effect on the attached window.
    windowManager
            .updateViewLayout(
                    root,
                    params
            );
  }

  /**
   * Keeps the window's top-left inside the screen. Before layout the root reports 0 size, so
   * minimums of 108 by 76 dp are used. Example at density 2 on a 1080 px wide screen: the width is
   * 216 px, so x is clamped into 0..864, and -30 becomes 0.
   */
  public final void clampOverlayPosition(
  ) {
    if (
            overlayParams
                    ==
                    null
                    ||
                    overlayRoot
                            ==
                            null
    ) {
      return;
    }

    DisplayMetrics metrics =
        getResources()
                .getDisplayMetrics();

    int screenWidth =
            metrics.widthPixels;

    int screenHeight =
            metrics.heightPixels;

    int width =
        Math.max(
                overlayRoot
                        .getWidth(),

                dp(108)
        );

    int height =
        Math.max(
                overlayRoot
                        .getHeight(),

                dp(76)
        );

    // The Math.max(0, ...) handles a window wider than the screen: the upper bound becomes 0 and x
    // is pinned to the left edge.
    overlayParams.x =
            Math.min(
                    Math.max(
                            overlayParams.x,
                            0
                    ),

                    Math.max(
                            0,
                            screenWidth
                                    -
                                    width
                    )
            );

    overlayParams.y =
            Math.min(
                    Math.max(
                            overlayParams.y,
                            0
                    ),

                    Math.max(
                            0,
                            screenHeight
                                    -
                                    height
                    )
            );
  }

  /**
   * Pushes new station text into the views and restyles them for the given style. It touches views
   * directly, so it must run on the UI thread, and it returns silently while the window does not
   * exist.
   */
  public final void updateOverlayContent(
      String callsign,

      String stationName,

      String qth,

      String lastCallsign,

      String style
  ) {
    LinearLayout block =
        callsignBlock;

    TextView primaryCallsignView =
        this.callsignView;

    TextView stationNameView =
        this.stationNameView;

    TextView qthView =
        this.qthView;

    TextView lastCallsignView =
        this.lastCallsignView;

    TextView distanceView =
        this.distanceView;

    BearingView compassView =
        this.compassView;

    View statusFrame =
        this.statusFrame;

    TextView statusText =
        this.statusText;

    View waveformView =
        this.waveformView;

    TextView closeButton =
        this.closeButton;

    if (
            block
                    ==
                    null
                    ||
                    primaryCallsignView
                            ==
                            null
                    ||
                    stationNameView
                            ==
                            null
                    ||
                    qthView
                            ==
                            null
                    ||
                    lastCallsignView
                            ==
                            null
    ) {
      return;
    }

    // The callsign is trimmed, and empty, "----", "------", "..." and any-case "N/A" all become
    // "...". The resulting valid flag also gates the status waveform and the bearing display.
    String safeCallsign =
        StringsKt.trim(
                callsign
        )

                .toString();

    boolean valid =
            safeCallsign.length()
                    >
                    0
                    &&
                    !safeCallsign.equals(
                            "----"
                    )
                    &&
                    !safeCallsign.equals(
                            "------"
                    )
                    &&
                    !safeCallsign.equals(
                            "..."
                    )
                    &&
                    !safeCallsign.equalsIgnoreCase(
                            "N/A"
                    );

    if (
            !valid
    ) {
      safeCallsign =
              "...";
    }

    // The last callsign only maps empty text to "...". A value of "----" passes through and is
    // shown as-is.
    String safeLastCallsign =
        StringsKt.trim(
                lastCallsign
        )

                .toString();

    if (
            safeLastCallsign.length()
                    >
                    0
                    &&
                    !safeLastCallsign.equals(
                            "..."
                    )
    ) {
      // 有效的 last QSO，保持不变。
    } else {
      safeLastCallsign =
              "...";
    }

    // The exit-and-fade animation runs only when a callsign is already displayed and the new one
    // differs from it, ignoring case. The first fill and repeated updates with the same
    // callsign set the text directly.
    if (
            displayedCallsign.length()
                    >
                    0
                    &&
                    !StringsKt.equals(
                            displayedCallsign,
                            safeCallsign,
                            true
                    )
    ) {
      // Pending animations on both views are cancelled, so a rapid second change does not let an
      // older end action overwrite the newer text.
      primaryCallsignView
              .animate()
              .cancel();

      lastCallsignView
              .animate()
              .cancel();

      // The exit animation moves the callsign down 8 dp while fading it out over 90 ms. When it
      // ends, FadeInRunnable is handed both views and both new texts.
      primaryCallsignView
              .animate()
              .translationY(
                      dp(8)
              )

              .alpha(
                      0f
              )

              .setDuration(
                      90
              )

              .withEndAction(
                      new FadeInRunnable(
                              primaryCallsignView,
                              safeCallsign,
                              lastCallsignView,
                              safeLastCallsign,
                              this
                      )
              )

              .start();
    } else {
      primaryCallsignView
              .setText(
                      safeCallsign
              );

      lastCallsignView
              .setText(
                      safeLastCallsign
              );
    }

    // 166 dp is the target width for the primary callsign. It is compared with pixel measurements
    // from the view's own Paint.
    int primaryCallsignWidth =
        dp(166);

    primaryCallsignView
            .setTextScaleX(
                    1f
            );

    float primaryCallsignTextSize =
        37f;

    // The unit is TypedValue.COMPLEX_UNIT_SP. This matches createTextView, so the size does not
    // drift between sp and pixels.
    primaryCallsignView
            .setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,

                    primaryCallsignTextSize
            );

    if (
            primaryCallsignWidth
                    >
                    0
                    &&
                    !StringsKt.isBlank(
                            safeCallsign
                    )
    ) {
      // The size drops 1 sp at a time until the text fits or 23 sp is reached. Example at density
      // 2 (332 px): text 400 px wide at 37 sp is about 357 px at 33 sp and 324 px at 30 sp, so the
      // loop stops at 30 sp.
      while (
              primaryCallsignTextSize
                      >
                      23f
                      &&
                      primaryCallsignView
                              .getPaint()
                              .measureText(
                                      safeCallsign
                              )

                              >
                              primaryCallsignWidth
      ) {
        primaryCallsignTextSize -=
                1f;

        primaryCallsignView
                .setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,

                        primaryCallsignTextSize
                );
      }

      float measuredPrimaryCallsignWidth =
          primaryCallsignView
                  .getPaint()
                  .measureText(
                          safeCallsign
                  );

      // Text that fits and has a measured width is stretched by the width ratio, clamped to 1 to
      // 1.1. The scale was reset to 1 above so the measurements are not distorted by
      // the previous callsign's scale.
      if (
              measuredPrimaryCallsignWidth
                      >
                      0f

                      &&
                      measuredPrimaryCallsignWidth
                              <=
                              primaryCallsignWidth
      ) {
        // Continuing the example, 332 / 324 is about 1.025, which is applied. A short callsign
        // measuring 200 px would give 1.66, clamped to 1.1. Text still too wide at 23 sp skips
        // this step and keeps scale 1.
        primaryCallsignView
                .setTextScaleX(
                        RangesKt.coerceIn(
                                primaryCallsignWidth
                                        /
                                        measuredPrimaryCallsignWidth,

                                1f,

                                1.1f
                        )
                );
      }
    }

    // Updated right away even while an exit animation is pending, so the next call compares
    // against the newest callsign.
    displayedCallsign =
            safeCallsign;

    stationNameView.setText(

            StringsKt.isBlank(
                    stationName
            )

                    ?
                    DEFAULT_STATION

                    :
                    stationName
    );

    String safeQth =
        StringsKt.trim(
                qth
        )

                .toString();

    // The QTH is trimmed. Empty, the default QTH, "------" and "..." all display as "...".
    boolean validQth =
            safeQth.length()
                    !=
                    0
                    &&
                    !safeQth.equals(
                            DEFAULT_QTH
                    )
                    &&
                    !safeQth.equals(
                            "------"
                    )
                    &&
                    !safeQth.equals(
                            "..."
                    );

    qthView.setText(

            validQth
                    ?
                    safeQth

                    :
                    "..."
    );

    qthView.setSelected(
            true
    );

    // The compass is active only when the current callsign is valid and a grid is known. Distance
    // and bearing themselves are computed whenever positions are available.
    boolean validGrid =
            valid
                    &&

                    !StringsKt.isBlank(
                            remoteGrid
                    );

    Double distanceKm =
        null;

    // Distance uses the haversine formula on radians. Both ends must be known: own coordinates
    // from preferences, and the remote position from the grid's square centre.
    if (
            localLatitude
                    !=
                    null
                    &&
                    localLongitude
                            !=
                            null
    ) {
      Pair gridPosition =
          parseGridSquare(
                  remoteGrid
          );

      if (
              gridPosition
                      !=
                      null
      ) {
        double ownLatitude =
            Math.toRadians(
                    localLatitude
            );

        double ownLongitude =
            Math.toRadians(
                    localLongitude
            );

        // The second constructor argument in parseGridSquare is the latitude, and it is read here
        // as getSecond(). getFirst() is the longitude.
        double remoteLatitude =
            Math.toRadians(
                            ((Number) gridPosition
                                    .getSecond()).doubleValue()
                    );

        double remoteLongitude =
            Math.toRadians(
                            ((Number) gridPosition
                                    .getFirst()).doubleValue()
                    );

        double deltaLatitude =
            remoteLatitude
                    -
                    ownLatitude;

        double deltaLongitude =
            remoteLongitude
                    -
                    ownLongitude;

        // This is the haversine term. The RangesKt.coerceAtLeast calls on a and 1 - a below guard the square
        // roots.
        double a =
            Math.sin(
                    deltaLatitude
                            /
                            2
            )
                    *
                    Math.sin(
                            deltaLatitude
                                    /
                                    2
                    )

                    +

                    Math.cos(
                            ownLatitude
                    )

                    *
                    Math.cos(
                            remoteLatitude
                    )

                    *
                    Math.sin(
                            deltaLongitude
                                    /
                                    2
                    )
                    *
                    Math.sin(
                            deltaLongitude
                                    /
                                    2
                    );

        // 6371.0088 km is the mean Earth radius. The result is the great-circle distance 2 * R *
        // atan2(sqrt(a), sqrt(1 - a)).
        distanceKm =
                6371.0088
                        *
                        2
                        *
                        Math.atan2(
                                Math.sqrt(
                                        RangesKt.coerceAtLeast(
                                                a,
                                                0.0
                                        )
                                ),

                                Math.sqrt(
                                        RangesKt.coerceAtLeast(
                                                1.0
                                                        -
                                                        a,
                                                0.0
                                        )
                                )
                        );
      }
    }

    // The bearing is the initial great-circle course from the own position to the remote square's
    // centre, in degrees clockwise from north.
    Double bearing =
        null;

    if (
            localLatitude
                    !=
                    null
                    &&
                    localLongitude
                            !=
                            null
    ) {
      Pair gridPosition =
          parseGridSquare(
                  remoteGrid
          );

      if (
              gridPosition
                      !=
                      null
      ) {
        double ownLatitude =
            Math.toRadians(
                    localLatitude
            );

        double ownLongitude =
            Math.toRadians(
                    localLongitude
            );

        double remoteLatitude =
            Math.toRadians(
                            ((Number) gridPosition
                                    .getSecond()).doubleValue()
                    );

        double remoteLongitude =
            Math.toRadians(
                            ((Number) gridPosition
                                    .getFirst()).doubleValue()
                    );

        double deltaLongitude =
            remoteLongitude
                    -
                    ownLongitude;

        double y =
            Math.sin(
                    deltaLongitude
            )

                    *
                    Math.cos(
                            remoteLatitude
                    );

        double x =
            Math.cos(
                    ownLatitude
            )

                    *
                    Math.sin(
                            remoteLatitude
                    )

                    -

                    Math.sin(
                            ownLatitude
                    )

                    *
                    Math.cos(
                            remoteLatitude
                    )

                    *
                    Math.cos(
                            deltaLongitude
                    );

        // atan2 returns -180..180 degrees. Adding 360 and taking % 360 maps it to 0..360, so -90
        // (due west) becomes 270.
        bearing =
                (
                        Math.toDegrees(
                                Math.atan2(
                                        y,
                                        x
                                )
                        )
                                +
                                360.0
                )
                        %
                        360.0;
      }
    }

    String bearingLabel;

    // A NaN bearing, which atan2 only returns for NaN inputs, is labelled as unknown just like a
    // missing one.
    if (
            bearing
                    ==
                    null
                    ||
                    bearing.isNaN()
    ) {
      bearingLabel =
              "方位未知";
    } else {
      double normalizedBearing =
          ((bearing % 360.0)
                  +
                  360.0)
                  %
                  360.0;

      // Eight 45° sectors starting at north and going clockwise. The +22.5 offset centres each
      // sector on its direction, so north covers 337.5..22.5.
      String[] directions = {
              "北",
              "东北",
              "东",
              "东南",
              "南",
              "西南",
              "西",
              "西北"
      };

      // % and / have equal precedence and apply left to right. Example: 350 gives (372.5 % 360) /
      // 45 = 0.28, which is index 0 (north). 100 gives 122.5 / 45 = 2.7, which is index 2 (east).
      bearingLabel =
              directions[
                      (int) (
                              (
                                      normalizedBearing
                                              +
                                              22.5
                              )

                                      %
                                      360.0

                                      /

                                      45.0
                      )
              ];
    }

    if (
            distanceView
                    !=
                    null
    ) {
      // A distance is shown only when the callsign is valid, remoteGrid is not blank
      // and both local coordinates are known. With a grid but no own position, only the bearing
      // label text and "距离未知" are shown.
      if (
              validGrid
                      &&
                      distanceKm
                              !=
                              null
      ) {
        // intValue truncates, so 123.9 km is shown as 123.
        distanceView.setText(
                bearingLabel
                        +
                        " · 约"
                        +
                        distanceKm.intValue()
                        +
                        "km"
        );
      } else if (
              validGrid
      ) {
        distanceView.setText(
                bearingLabel
                        +
                        " · 距离未知"
        );
      } else {
        distanceView.setText(
                "等待通联 · --km"
        );
      }
    }

    if (
            distanceView
                    !=
                    null
    ) {
      distanceView.setSelected(
              true
      );
    }

    if (
            compassView
                    !=
                    null
    ) {
      // A null bearing is passed straight through. active controls whether the compass draws as
      // live.
      compassView.bearing =
              bearing;

      compassView.active =
              validGrid;

      compassView.style =
              style;

      compassView.invalidate();
    }

    updateStatus(
            style,
            valid
    );

    // Three styles: "pixel", "eink", and everything else, including "fmo", which falls to the
    // orange branch. Each branch sets every styled property, so switching styles fully overwrites
    // the previous look.
    boolean eink =
        style.equals(
                "eink"
        );

    boolean isPixel =
            style.equals(
                    "pixel"
            );

    if (
            isPixel
    ) {
      int pixelGreen =
          Color.rgb(
                  120,
                  200,
                  80
          );

      int pixelGreenBright =
          Color.rgb(
                  154,
                  227,
                  94
          );

      int pixelGreenDark =
          Color.rgb(
                  38,
                  70,
                  27
          );

      int pixelBlack =
          Color.rgb(
                  5,
                  5,
                  5
          );

      int pixelPanel =
          Color.rgb(
                  10,
                  10,
                  10
          );

      int pixelText =
          Color.rgb(
                  244,
                  241,
                  222
          );

      int pixelMuted =
          Color.rgb(
                  185,
                  176,
                  139
          );

      // The font is loaded once per service instance. Both success and failure are stored in
      // fusionTypeface, so later pixel updates skip the asset lookup.
      Typeface fusionPixel =
              fusionTypeface;

      if (
              fusionPixel
                      ==
                      null
      ) {
        if (
                fontLoadAttempted
        ) {
          fusionPixel =
                  Typeface.MONOSPACE;
        } else {
          fontLoadAttempted =
              true;

          try {
            // The path points into the Flutter asset bundle packaged in the APK's assets. If the
            // file is missing, the catch below falls back to monospace.
            fusionPixel =
                    Typeface.createFromAsset(
                                    getAssets(),

                                    "flutter_assets/assets/fonts/fusion_pixel/FusionPixel10-ZhHans-Monospaced.ttf"
                            );
          } catch (
                  Throwable fontFailure
          ) {
            // 字体资产无法加载时使用系统等宽字体兜底。
            Log.w(
                    TAG,

                    "FusionPixel asset unavailable;"
                            +
                            " using monospace fallback",

                    fontFailure
            );

            fusionPixel =
                    Typeface.MONOSPACE;
          }

          fusionTypeface =
                  fusionPixel;
        }
      }

      if (
              closeButton
                      !=
                      null
      ) {
        closeButton.setTextColor(
                pixelGreenBright
        );
      }

      if (
              closeButton
                      !=
                      null
      ) {
        closeButton.setTypeface(
                fusionPixel
        );
      }

      if (
              overlayRoot
                      !=
                      null
      ) {
        overlayRoot.setBackground(

                strokedDrawable(
                        pixelBlack,
                        pixelGreenDark,
                        2
                )
        );
      }

      // The pixel style uses square, stroked drawables throughout. The root gets a 2 dp dark-green
      // border and the callsign block a bright-green one.
      block.setBackground(

              strokedDrawable(
                      pixelGreen,
                      pixelGreenBright,
                      2
              )
      );

      primaryCallsignView.setTextColor(
              Color.rgb(
                      8,
                      8,
                      8
              )
      );

      lastCallsignView.setTextColor(
              Color.rgb(
                      45,
                      63,
                      35
              )
      );

      primaryCallsignView.setBackground(
              null
      );

      lastCallsignView.setBackground(
              null
      );

      primaryCallsignView.setTypeface(
              fusionPixel
      );

      lastCallsignView.setTypeface(
              fusionPixel
      );

      // Letter spacing is 0 for the pixel font here, while the other two styles restore 0.02.
      primaryCallsignView.setLetterSpacing(
              0f
      );

      if (
              distanceView
                      !=
                      null
      ) {
        distanceView.setTextColor(
                pixelText
        );
      }

      if (
              distanceView
                      !=
                      null
      ) {
        distanceView.setBackground(
                null
        );
      }

      if (
              distanceView
                      !=
                      null
      ) {
        distanceView.setTypeface(
                fusionPixel
        );
      }

      if (
              compassView
                      !=
                      null
      ) {
        compassView.setBackground(
                null
        );
      }

      qthView.setTextColor(
              pixelText
      );

      qthView.setBackground(

              strokedDrawable(
                      pixelPanel,
                      pixelGreenDark,
                      1
              )
      );

      qthView.setTypeface(
              fusionPixel
      );

      stationNameView.setTextColor(
              pixelGreenBright
      );

      stationNameView.setBackground(

              strokedDrawable(
                      pixelPanel,
                      pixelGreenDark,
                      1
              )
      );

      stationNameView.setTypeface(
              fusionPixel
      );

      if (
              statusText
                      !=
                      null
      ) {
        statusText.setTextColor(
                pixelText
        );
      }

      if (
              statusText
                      !=
                      null
      ) {
        statusText.setTypeface(
                fusionPixel
        );
      }

      if (
              statusText
                      !=
                      null
      ) {
        statusText.setBackground(
                null
        );
      }

      if (
              statusFrame
                      !=
                      null
      ) {
        statusFrame.setBackground(

                strokedDrawable(
                        pixelBlack,
                        pixelGreenDark,
                        1
                )
        );
      }

      if (
              waveformView
                      !=
                      null
      ) {
        waveformView.setBackgroundColor(
                Color.TRANSPARENT
        );
      }
    } else if (
            eink
    ) {
      int black =
          Color.BLACK;

      int white =
          Color.WHITE;

      if (
              closeButton
                      !=
                      null
      ) {
        closeButton.setTextColor(
                black
        );
      }

      if (
              closeButton
                      !=
                      null
      ) {
        closeButton.setTypeface(
                Typeface.DEFAULT
        );
      }

      if (
              overlayRoot
                      !=
                      null
      ) {
        // The e-ink root is white with 7 dp rounded corners. Because the root clips to its
        // outline, the corners also cut off the children.
        GradientDrawable rootBackground =
            new GradientDrawable();

        rootBackground.setShape(
                GradientDrawable.RECTANGLE
        );

        rootBackground.setColor(
                white
        );

        rootBackground.setCornerRadius(
                dp(7)
        );

        overlayRoot.setBackground(
                rootBackground
        );
      }

      block.setBackground(
              solidDrawable(
                      white
              )
      );

      primaryCallsignView.setTextColor(
              black
      );

      lastCallsignView.setTextColor(
              Color.rgb(
                      96,
                      96,
                      96
              )
      );

      primaryCallsignView.setBackground(
              null
      );

      lastCallsignView.setBackground(
              null
      );

      primaryCallsignView.setTypeface(
              Typeface.DEFAULT,
              Typeface.BOLD
      );

      lastCallsignView.setTypeface(
              Typeface.DEFAULT,
              Typeface.BOLD
      );

      primaryCallsignView.setLetterSpacing(
              0.02f
      );

      if (
              distanceView
                      !=
                      null
      ) {
        distanceView.setTextColor(
                black
        );
      }

      if (
              distanceView
                      !=
                      null
      ) {
        distanceView.setBackground(
                null
        );
      }

      if (
              distanceView
                      !=
                      null
      ) {
        distanceView.setTypeface(
                Typeface.DEFAULT
        );
      }

      if (
              compassView
                      !=
                      null
      ) {
        compassView.setBackground(
                null
        );
      }

      qthView.setTextColor(
              black
      );

      qthView.setBackground(
              solidDrawable(
                      white
              )
      );

      qthView.setTypeface(
              Typeface.DEFAULT
      );

      stationNameView.setTextColor(
              black
      );

      stationNameView.setBackground(
              solidDrawable(
                      white
              )
      );

      stationNameView.setTypeface(
              Typeface.DEFAULT,
              Typeface.BOLD
      );

      if (
              statusText
                      !=
                      null
      ) {
        statusText.setTextColor(
                white
        );
      }

      if (
              statusText
                      !=
                      null
      ) {
        statusText.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );
      }

      if (
              statusText
                      !=
                      null
      ) {
        statusText.setBackground(
                null
        );
      }

      if (
              statusFrame
                      !=
                      null
      ) {
        // The e-ink status strip inverts to a black frame with white text for contrast.
        statusFrame.setBackground(
                solidDrawable(
                        black
                )
        );
      }

      if (
              waveformView
                      !=
                      null
      ) {
        waveformView.setBackgroundColor(
                Color.TRANSPARENT
        );
      }
    } else {
      int orange =
          Color.rgb(
                  255,
                  136,
                  0
          );

      int panel =
          Color.rgb(
                  18,
                  18,
                  18
          );

      int black =
          Color.rgb(
                  10,
                  10,
                  10
          );

      if (
              closeButton
                      !=
                      null
      ) {
        closeButton.setTextColor(
                orange
        );
      }

      if (
              closeButton
                      !=
                      null
      ) {
        closeButton.setTypeface(
                Typeface.DEFAULT
        );
      }

      if (
              overlayRoot
                      !=
                      null
      ) {
        // The default style is a near-black rounded panel with an orange callsign block and orange
        // station name.
        GradientDrawable rootBackground =
            new GradientDrawable();

        rootBackground.setShape(
                GradientDrawable.RECTANGLE
        );

        rootBackground.setColor(
                panel
        );

        rootBackground.setCornerRadius(
                dp(7)
        );

        overlayRoot.setBackground(
                rootBackground
        );
      }

      block.setBackground(
              solidDrawable(
                      orange
              )
      );

      primaryCallsignView.setTextColor(
              Color.BLACK
      );

      lastCallsignView.setTextColor(
              Color.rgb(
                      80,
                      80,
                      80
              )
      );

      primaryCallsignView.setBackground(
              null
      );

      lastCallsignView.setBackground(
              null
      );

      primaryCallsignView.setTypeface(
              Typeface.DEFAULT,
              Typeface.BOLD
      );

      lastCallsignView.setTypeface(
              Typeface.DEFAULT,
              Typeface.BOLD
      );

      primaryCallsignView.setLetterSpacing(
              0.02f
      );

      if (
              distanceView
                      !=
                      null
      ) {
        distanceView.setTextColor(
                Color.WHITE
        );
      }

      if (
              distanceView
                      !=
                      null
      ) {
        distanceView.setBackground(
                null
        );
      }

      if (
              distanceView
                      !=
                      null
      ) {
        distanceView.setTypeface(
                Typeface.DEFAULT
        );
      }

      if (
              compassView
                      !=
                      null
      ) {
        compassView.setBackground(
                null
        );
      }

      qthView.setTextColor(
              Color.WHITE
      );

      qthView.setBackground(
              solidDrawable(
                      panel
              )
      );

      qthView.setTypeface(
              Typeface.DEFAULT
      );

      stationNameView.setTextColor(
              orange
      );

      stationNameView.setBackground(
              solidDrawable(
                      panel
              )
      );

      stationNameView.setTypeface(
              Typeface.DEFAULT,
              Typeface.BOLD
      );

      if (
              statusText
                      !=
                      null
      ) {
        statusText.setTextColor(
                Color.WHITE
        );
      }

      if (
              statusText
                      !=
                      null
      ) {
        statusText.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );
      }

      if (
              statusText
                      !=
                      null
      ) {
        statusText.setBackground(
                null
        );
      }

      if (
              statusFrame
                      !=
                      null
      ) {
        statusFrame.setBackground(
                solidDrawable(
                        black
                )
        );
      }

      if (
              waveformView
                      !=
                      null
      ) {
        waveformView.setBackgroundColor(
                Color.TRANSPARENT
        );
      }
    }

    // Setting the text can stop a marquee, so every marquee view is reselected after the update.
    primaryCallsignView.setSelected(
            true
    );

    lastCallsignView.setSelected(
            true
    );

    qthView.setSelected(
            true
    );

    stationNameView.setSelected(
            true
    );

    if (
            overlayRoot
                    !=
                    null
    ) {
      // Text sizes, scales and backgrounds may have changed, so the window is asked to measure
      // again.
      overlayRoot.requestLayout();
    }
  }

  /**
   * When active, the waveform replaces the text. It shows audioLevel only while the speech hold
   * lasts and the level is at least 0.010, and 0 otherwise. Example: a chunk 100 ms ago extends
   * the hold 120 ms more, and after 220 ms the waveform flattens to 0.
   */
  public final void updateStatus(
      String style,
      boolean active
  ) {
    TextView text =
        statusText;

    WaveformView waveform =
            waveformView;

    if (
            text
                    ==
                    null
                    ||
                    waveform
                            ==
                            null
    ) {
      return;
    }

    long now =
        android
                .os
                .SystemClock
                .uptimeMillis();

    if (
            active
    ) {
      float level =

          now
                  <=
                  speechHoldUntil

          &&

          audioLevel
                  >=
                  0.010f

          ? audioLevel
          :

          0f;

      text.setVisibility(
              View.GONE
      );

      waveform.setVisibility(
              View.VISIBLE
      );

      text.setText("");

      waveform.setState(
              level,

              true,

              style
      );
    } else {
      text.setVisibility(
              View.VISIBLE
      );

      waveform.setVisibility(
              View.GONE
      );

      // The idle label is the same text as the default QTH.
      text.setText("空闲");

      waveform.setState(
              0f,

              false,

              style
      );
    }
  }

  /**
   * Closes the audio socket and releases the track. Each step runs even if an earlier one fails,
   * so it is safe to call repeatedly or with nothing open.
   */
  public final void stopAudio(
      String reason
  ) {
    audioOwnedByOverlay =
        false;

    // Incremented before anything closes, so callbacks from the socket being closed carry an older
    // generation.
    audioGeneration++;

    WebSocket socket =
        audioSocket;

    // The field is cleared before close, so a startAudioSocket that runs next finds it empty and
    // opens a fresh socket.
    audioSocket = null;

    if (
            socket !=
                    null
    ) {
      try {
        socket.close(
                1000,
                reason
        );
      } catch (
              Throwable ignored
      ) {
        // Audio shutdown is best effort.
      }
    }

    AudioTrack track =
        audioTrack;

    audioTrack = null;

    audioPrimed =
        false;

    pendingAudioBytes =
        0;

    audioLevel =
        0f;

    speechHoldUntil =
        0L;

    // The status refresh (OverlayActionRunnable code 3) is posted to the main handler rather than
    // touching views here.
    mainHandler
            .post(
                    new OverlayActionRunnable(
                            3,
                            this
                    )
            );

    // Pause, flush, stop and release each sit in their own try, so a track in an invalid state is
    // still released.
    if (
            track
                    !=
                    null
    ) {
      try {
        track
                .pause();
      } catch (
              Throwable ignored
      ) {
        // AudioTrack may already be in an invalid state.
      }

      try {
        track
                .flush();
      } catch (
              Throwable ignored
      ) {
        // AudioTrack may already be in an invalid state.
      }

      try {
        track
                .stop();
      } catch (
              Throwable ignored
      ) {
        // AudioTrack may already be in an invalid state.
      }

      try {
        track
                .release();
      } catch (
              Throwable ignored
      ) {
        // AudioTrack may already be in an invalid state.
      }
    }
  }

  /**
   * Closes both the main and events sockets with close code 1000.
   */
  public final void closeMainSockets(
      String reason
  ) {
    // Bumping the generation makes the closure callbacks of these sockets stale, so onSocketClosed
    // does not schedule a reconnect for an intentional close.
    mainGeneration++;

    // Cleared so that the next unexpected closure, on a fresh connection, can schedule a retry
    // again.
    reconnectScheduled =
        false;

    // The pending heartbeat is dropped because the main socket it asks on is being closed.
    mainHandler
            .removeCallbacks(
                    heartbeatTask
            );

    WebSocket main =
        mainSocket;

    WebSocket events =
        eventsSocket;

    mainSocket = null;
    eventsSocket = null;

    if (
            main !=
                    null
    ) {
      try {
        main.close(
                1000,
                reason
        );
      } catch (
              Throwable ignored
      ) {
        // WebSocket shutdown is best effort.
      }
    }

    if (
            events !=
                    null
    ) {
      try {
        events.close(
                1000,
                reason
        );
      } catch (
              Throwable ignored
      ) {
        // WebSocket shutdown is best effort.
      }
    }
  }

  /**
   * Turns the overlay off for good. enabled=false is persisted first, so shouldConnect and
   * startAudioSocket refuse any later connection attempt.
   */
  public final void disableOverlay(
  ) {
    prefs()
            .edit()
            .putBoolean(
                    "enabled",
                    false
            )
            .apply();

    stopAudio(
            "overlay disabled"
    );

    closeMainSockets(
            "overlay disabled"
    );

    LinearLayout root =
            overlayRoot;

    // Every view field is nulled before removal, so updateOverlayContent and updateStatus become
    // no-ops and buildOverlayView will build again next time.
    overlayRoot =
            null;

    callsignBlock =
            null;

    callsignView =
            null;

    stationNameView =
            null;

    qthView =
            null;

    distanceView =
            null;

    compassView =
            null;

    lastCallsignView =
            null;

    statusFrame =
            null;

    statusText =
            null;

    waveformView =
            null;

    closeButton =
            null;

    overlayParams =
            null;

    if (
            root !=
                    null
    ) {
      try {
        windowManager
                .removeView(
                        root
                );
      } catch (
              Throwable ignored
      ) {
        // The WindowManager may already have removed this view.
      }
    }

    // true removes the notification along with leaving the foreground state, and stopSelf then
    // ends the service.
    stopForeground(
            true
    );

    stopSelf();
  }

  /**
   * Opens the audio socket only when the app is in the background, the overlay is enabled and
   * permitted, no audio socket exists and the endpoint is complete. Any failed check returns
   * quietly.
   */
  public final void startAudioSocket(
  ) {
    if (
            inForeground
    ) {
      return;
    }

    if (
            !prefs()
            .getBoolean(
                    "enabled",
                    false
            )
    ) {
      return;
    }

    if (
            !android.provider.Settings.canDrawOverlays(
                    this
            )
    ) {
      return;
    }

    if (
            audioSocket
                    !=
                    null
    ) {
      return;
    }

    String base =
        buildWebSocketUrl();

    if (
            base ==
                    null
    ) {
      return;
    }

    // Ownership is taken only after all checks pass, so a refused start leaves the flag unchanged.
    audioOwnedByOverlay =
        true;

    if (
            audioTrack
                    ==
                    null
    ) {
      // getMinBufferSize returns a negative error code for unsupported formats, and the minimum >
      // 0 check turns that into 0.
      int minimum =

          AudioTrack
                  .getMinBufferSize(
                          SAMPLE_RATE,

                          AudioFormat
                                  .CHANNEL_OUT_MONO,

                          AudioFormat
                                  .ENCODING_PCM_16BIT
                  );

      // The buffer is the larger of twice the platform minimum and 300 ms of audio (8000 * 2 * 300
      // / 1000 = 4800 bytes). For example, a minimum of 1280 gives max(2560, 4800) = 4800.
      int bufferBytes =

          Math.max(

              minimum >
              0

              ? minimum *

              2

              : 0,

              SAMPLE_RATE *

              2 *

              300 /

              1_000
          );

      int frameBytes =

          SAMPLE_RATE *

          2 *

          AUDIO_FRAME_MS /

          1_000;

      // 160 samples * 2 bytes = 320 is the floor. At 40 ms the frame is 640 bytes, so the frame
      // time wins.
      audioFrameBytes =

          Math.max(

              160 *

              2,

              frameBytes
          );

      pendingAudioBytes =
          0;

      audioPrimed =
          false;

      AudioFormat format =

          new AudioFormat
                  .Builder()

                  .setEncoding(
                          AudioFormat
                                  .ENCODING_PCM_16BIT
                  )

                  .setSampleRate(
                          SAMPLE_RATE
                  )

                  .setChannelMask(
                          AudioFormat
                                  .CHANNEL_OUT_MONO
                  )

                  .build();

      // USAGE_MEDIA routes playback like media audio, and CONTENT_TYPE_SPEECH describes the
      // content as voice.
      android
              .media
              .AudioAttributes
              .Builder attributes =

          new android
                  .media
                  .AudioAttributes
                  .Builder()

                  .setUsage(
                          android
                                  .media
                                  .AudioAttributes
                                  .USAGE_MEDIA
                  )

                  .setContentType(
                          android
                                  .media
                                  .AudioAttributes
                                  .CONTENT_TYPE_SPEECH
                  );

      // MODE_STREAM means PCM is written in pieces as it arrives. The track is only built here,
      // not started, and it survives across audio sockets until stopAudio releases it.
      audioTrack =

          new AudioTrack
                  .Builder()

                  .setAudioAttributes(
                          attributes.build()
                  )

                  .setAudioFormat(
                          format
                  )

                  .setBufferSizeInBytes(
                          bufferBytes
                  )

                  .setTransferMode(
                          AudioTrack
                                  .MODE_STREAM
                  )

                  .build();
    }

    // Pre-increment: the socket gets the new generation, one above the value stopAudio last left.
    int generation =
        ++audioGeneration;

    Log.i(
            TAG,

            "Connecting native audio WebSocket: "
                    +
                    base
                    +
                    "/audio"
    );

    Request.Builder requestBuilder =
        new Request.Builder();

    requestBuilder.url(
            base
                    +
                    "/audio"
    );

    Request request =
        requestBuilder.build();

    // The same shared client serves the audio path. The listener carries the generation and a
    // reference back to this service.
    audioSocket =

        ((OkHttpClient) socketClientProvider.getValue())

                .newWebSocket(

                        request,

                        new NativeAudioSocketListener(

                                generation,

                                this
                        )
                );
  }

  /**
   * Ensures both the main and events sockets are open. It does nothing when connecting is not
   * allowed or both sockets already exist.
   */
  public final void connectMainSockets(
  ) {
    if (
            !shouldConnect()
    ) {
      return;
    }

    // The method returns early only when both sockets exist. If only one is open, it is closed and
    // both fields are replaced with new sockets under a new generation.
    if (
            mainSocket !=
                    null
                    &&
                    eventsSocket !=
                            null
    ) {
      return;
    }

    String base =
        buildWebSocketUrl();

    if (
            base ==
                    null
    ) {
      return;
    }

    // Closes any lone survivor. This also bumps the generation once, so the new pair gets a value
    // two above the previous pair's.
    closeMainSockets(
            "restart"
    );

    int generation =

        ++mainGeneration;

    reconnectScheduled =
        false;

    Request.Builder mainRequestBuilder =
        new Request.Builder();

    mainRequestBuilder.url(
            base
                    +
                    "/ws"
    );

    Request mainRequest =
        mainRequestBuilder.build();

    Request.Builder eventRequestBuilder =
        new Request.Builder();

    eventRequestBuilder.url(
            base
                    +
                    "/events"
    );

    Request eventRequest =
        eventRequestBuilder.build();

    Log.i(
            TAG,

            "Connecting native main/events WebSockets: "
                    +
                    base
    );

    // Both sockets share one generation and one listener class. The source tag "main" or "events"
    // tells onSocketClosed which field to clear.
    mainSocket =

        ((OkHttpClient) socketClientProvider.getValue())

                .newWebSocket(

                        mainRequest,

                        new NativeQsoSocketListener(
                                this,
                                "main",
                                generation
                        )
                );

    eventsSocket =

        ((OkHttpClient) socketClientProvider.getValue())

                .newWebSocket(

                        eventRequest,

                        new NativeQsoSocketListener(
                                this,
                                "events",
                                generation
                        )
                );
  }

  /**
   * Normalises the field mirrors, persists them, and posts an OverlayRefreshRunnable with the same
   * values to the main handler. Blank fields become the defaults and a negative count becomes 0.
   * The style is re-read from preferences because no field mirrors it.
   */
  public final void refreshOverlay(
  ) {
    String storedStyle =

        prefs()
                .getString(
                        "style",
                        "fmo"
                );

    String safeStyle =

        storedStyle

                ==
                null

                ? "fmo"

                :

                storedStyle;

    String safeStation =

        StringsKt.isBlank(
                stationName
        )

                ?

                DEFAULT_STATION

                :

                stationName;

    String safeCallsign =

        StringsKt.isBlank(
                callsign
        )

                ?

                DEFAULT_CALL

                :

                callsign;

    String safeQth =

        StringsKt.isBlank(
                qth
        )

                ?

                DEFAULT_QTH

                :

                qth;

    String safeLastCallsign =

        StringsKt.isBlank(
                lastCallsign
        )

                ?

                DEFAULT_CALL

                :

                lastCallsign;

    int safeTodayQsoCount =
        todayQsoCount
                >=
                0
                ? todayQsoCount
                :
                0;

    saveStationInfo(
            safeCallsign,
            safeStation,
            safeQth,
            safeLastCallsign,
            safeTodayQsoCount,
            safeStyle
    );

    mainHandler.post(new OverlayRefreshRunnable(this, safeCallsign, safeStation, safeQth, safeLastCallsign, safeTodayQsoCount, safeStyle));
  }

  /**
   * Connecting requires all three: the enabled preference, the overlay permission, and a buildable
   * URL (non-empty host and positive port).
   */
  public final boolean shouldConnect(
  ) {
    if (
            !prefs()
            .getBoolean(
                    "enabled",
                    false
            )
    ) {
      return false;
    }

    if (
            !android.provider.Settings.canDrawOverlays(
                    this
            )
    ) {
      return false;
    }

    return (
            buildWebSocketUrl()
    ) !=
            null;
  }

  /**
   * Example: with muteSelfAudio on, an own callsign of BG1ABC and a current callsign of bg1abc,
   * this returns true. With the callsign still "----", it returns false.
   */
  public final boolean shouldMuteAudio(
  ) {
    if (
            audioMuted
    ) {
      return true;
    }

    // Muting your own audio applies only when the option is on, your callsign is set and someone
    // is actually transmitting. The current and own callsigns are compared ignoring case. A global
    // mute always wins.
    if (
            !muteSelfAudio
                    ||
                    StringsKt.isBlank(
                            ownCallsign
                    )
                    ||
                    DEFAULT_CALL.equals(
                            callsign
                    )
    ) {
      return false;
    }

    return StringsKt.equals(
            callsign,
            ownCallsign,
            true
    );
  }

  /**
   * Called when one of the main or events sockets closes. It clears that socket's field and, if
   * connecting is still allowed, schedules one delayed reconnect.
   */
  public static final void onSocketClosed(
      OverlayService service,

      String source,

      int generation
  ) {
    // A closure from an earlier generation, including every intentional close, is ignored, so it
    // neither clears the new fields nor triggers a reconnect.
    if (
            generation !=
                    service.mainGeneration
    ) {
      return;
    }

    if (
            source.equals(
                    "main"
            )
    ) {
      // Only a main-socket closure cancels the heartbeat, since it asks on the main socket.
      service.mainSocket = null;
      // The heartbeat is removed only when the main socket closes, not the events socket.
      service.mainHandler
              .removeCallbacks(
                      service.heartbeatTask
              );
    } else {
      service.eventsSocket = null;
    }

    if (
            !service.shouldConnect()
    ) {
      return;
    }

    // When both sockets close, only the first closure schedules a reconnect. The second finds the
    // flag set.
    if (
            service.reconnectScheduled
    ) {
      return;
    }

    service.reconnectScheduled =
        true;

    // The post-increment uses the old count. Delays for attempts 0, 1, 2, 3 and 4 or more are 2,
    // 4, 8, 16 and min(30, 32) = 30 seconds.
    int exponent =

        Math.min(

                service.reconnectAttempts++,

                4
        );

    // 1L makes the shift and product long, so there is no int overflow.
    long delay =

        Math.min(

                RECONNECT_MAX_DELAY_MS,

                RECONNECT_BASE_DELAY_MS *

                (1L <<
                        exponent)
        );

    // The delayed OverlayActionRunnable with code 0 runs on the main looper after the backoff
    // delay.
    service.mainHandler
            .postDelayed(
                    new OverlayActionRunnable(
                            0,
                            service
                    ),
                    delay
            );
  }

  public final String buildWebSocketUrl(
  ) {
    String host =

        prefs()
                .getString(
                        "host",
                        null
                );

    String trimmedHost;

    if (
            host
                    !=
                    null
    ) {
      trimmedHost =

              StringsKt.trim(
                      host
              )

                      .toString();
    } else {
      trimmedHost =
              null;
    }

    String safeHost =

        trimmedHost
                ==
                null
                ? ""
                :
                trimmedHost;

    int port =

        prefs()
                .getInt(
                        "port",
                        0
                );

    String protocol =

        prefs()
                .getString(
                        "protocol",
                        "ws"
                );

    String scheme =

        "wss".equals(
                protocol
        )
                ? "wss"
                :
                "ws";

    if (
            safeHost
                    .length()
                    ==
                    0
                    ||
                    port <=
                            0
    ) {
      return null;
    }

    return scheme +
            "://" +
            safeHost +
            ":" +
            port;
  }

  // Updates the smoothed speech level from a chunk of 16-bit little-endian PCM.
  public final void onAudioChunk(
      byte[] bytes
  ) {
    // An odd trailing byte is dropped: a 5-byte chunk gives 2 samples. An empty or 1-byte chunk
    // returns without changing the level.
    int samples =
        bytes.length /

            2;

    if (
            samples <=
                    0
    ) {
      return;
    }

    int location =
        0;

    double sum =
        0;

    int count =
        0;

    while (
            location +
                    1 <
                    bytes.length
    ) {
      int lower =

          bytes[
                  location
          ] &

          255;

      // The high byte keeps Java's sign extension and the low byte is masked, and the cast to
      // short keeps 16 bits. Example: bytes 0 and -128 (0x80) give -32768, which normalises to
      // -1.0.
      int upper =

          bytes[

                  location +
                          1
          ] <<

          8;

      short sample =

          (short)

          (lower |
                  upper);

      double normalized =

          sample /
          32768.0;

      sum +=

              normalized *

                      normalized;

      count++;

      location +=
              2;
    }

    if (
            count <=
                    0
    ) {
      return;
    }

    float rms =

        (float)

        Math.sqrt(

            sum /

            count
        );

    // The RMS is scaled by 6.8 so normal speech reaches the display range. For example, an RMS of
    // 0.1 becomes 0.68. The result is passed to RangesKt.coerceIn with 0 and 1.
    float gained =

        RangesKt.coerceIn(

            rms * 6.8f,

            0f,

            1f
        );

    // An equal-weight moving average with the previous level smooths the display. Example: a
    // previous level of 0.4 and a new gained value of 0.68 give 0.54.
    float level =

        RangesKt.coerceIn(
                audioLevel *

                        0.50f +
                        gained *

                                0.50f,

                0f,

                1f
        );

    audioLevel = level;

    long now =
        android
                .os
                .SystemClock
                .uptimeMillis();

    // Only levels at or above the same 0.010 threshold that updateStatus uses extend the hold.
    // Quieter chunks let it expire.
    if (
            level >=
                    0.010f
    ) {
      speechHoldUntil =

              now +

                      SPEECH_HOLD_MS;
    }

    // The waveform refresh (OverlayActionRunnable code 1) is posted to the main thread after each
    // chunk.
    mainHandler.post(new OverlayActionRunnable(1, this));
  }

  // Converts a Maidenhead locator into the centre of its square as (longitude, latitude).
  public static Pair parseGridSquare(
      String grid
  ) {
    // The locator is trimmed and uppercased with Locale.ROOT, so " jn58td " is read as JN58TD.
    // Fewer than 4 characters gives null.
    String locator =
        StringsKt.trim(
                grid
        )
                .toString()
                .toUpperCase(
                        Locale.ROOT
                );

    if (
            locator.length()
                    <
                    4
    ) {
      return null;
    }

    char fieldLongitude =
        locator.charAt(0);

    char fieldLatitude =
        locator.charAt(1);

    char squareLongitude =
        locator.charAt(2);

    char squareLatitude =
        locator.charAt(3);

    // Field letters must be A to R (18 fields) and square characters digits. Anything else gives
    // null.
    if (
            !('A' <= fieldLongitude && fieldLongitude < 'S'
                    && 'A' <= fieldLatitude && fieldLatitude < 'S'
                    && '0' <= squareLongitude && squareLongitude <= '9'
                    && '0' <= squareLatitude && squareLatitude <= '9')
    ) {
      return null;
    }

    // The field letter gives 20° of longitude and the square digit gives 2°. Subtracting 'A'
    // and '0' turns the characters into indexes. For example, "JN58" gives 9 * 20 - 180 + 5 *
    // 2 = 10° east and 13 * 10 - 90 + 8 = 48° north.
    double longitude =
        (squareLongitude - '0') * 2.0
                +
                ((fieldLongitude - 'A') * 20.0 + -180.0);

    // A field letter spans 10° of latitude and a square digit 1°, so latitude starts at -90.
    double latitude =
        (squareLatitude - '0') * 1.0
                +
                ((fieldLatitude - 'A') * 10.0 + -90.0);

    double longitudeSize =
        2.0;

    double latitudeSize =
        1.0;

    if (
            locator.length()
                    >=
                    6
    ) {
      char subLongitude =
          locator.charAt(4);

      char subLatitude =
          locator.charAt(5);

      // Sub-square letters A to X split a square into 24 parts, each 1/12° of longitude and 1/24°
      // of latitude. An invalid pair is ignored, and the 4-character result is kept.
      if (
              'A' <= subLongitude && subLongitude < 'Y'
                      && 'A' <= subLatitude && subLatitude < 'Y'
      ) {
        longitudeSize =
            0.08333333333333333;

        longitude +=
            (subLongitude - 'A') * 0.08333333333333333;

        latitudeSize =
            0.041666666666666664;

        latitude +=
            (subLatitude - 'A') * 0.041666666666666664;
      }
    }

    if (
            locator.length()
                    >=
                    8
    ) {
      char extLongitude =
          locator.charAt(6);

      char extLatitude =
          locator.charAt(7);

      // Extended-square digits split a sub-square into 10 parts, each 1/120° of longitude and
      // 1/240° of latitude. Like sub-squares, they are read only from 8 characters on and ignored
      // when they are not digits.
      if (
              '0' <= extLongitude && extLongitude <= '9'
                      && '0' <= extLatitude && extLatitude <= '9'
      ) {
        longitudeSize =
            0.008333333333333333;

        longitude +=
            (extLongitude - '0') * 0.008333333333333333;

        latitudeSize =
            0.004166666666666667;

        latitude +=
            (extLatitude - '0') * 0.004166666666666667;
      }
    }

    // Adding half the finest cell size gives the centre. Example: JN58 gives (10 + 1, 48 + 0.5) =
    // (11.0, 48.5).
    return new Pair(
            longitudeSize / 2.0 + longitude,
            latitudeSize / 2.0 + latitude
    );
  }

  // Splits concatenated top-level JSON objects, ignoring braces inside string literals.
  public static List splitJsonObjects(
      String payload
  ) {
    // Splits concatenated top-level JSON objects by counting braces outside string literals.
    // Example: {"a":1}{"b":"}"} yields two items, because the brace inside the string is skipped.
    String text =
        StringsKt.trim(
                payload
        )
                .toString();

    // Empty text returns CollectionsKt.emptyList() rather than a new list.
    if (
            text.length()
                    ==
                    0
    ) {
      return CollectionsKt.emptyList();
    }

    ArrayList list =
        new ArrayList<>();

    int length =
        text.length();

    int start =
        -1;

    boolean inString =
        false;

    boolean escaped =
        false;

    int depth =
        0;

    for (
            int index = 0;
            index < length;
            index++
    ) {
      char current =
          text.charAt(index);

      if (
              inString
      ) {
        // Inside a string, a backslash escapes the next character, so an escaped quote does not
        // end the string.
        if (
                escaped
        ) {
          escaped = false;
        } else if (
                current == '\\'
        ) {
          escaped = true;
        } else if (
                current == '"'
        ) {
          inString = false;
        }
      } else if (
              current == '"'
      ) {
        inString = true;
      } else if (
              current != '{'
      ) {
        // Because of short-circuiting, depth drops only on '}'. An object is emitted when depth
        // returns to 0 and an opening brace was seen.
        if (
                current == '}'
                        &&
                        --depth == 0
                        &&
                        start >= 0
        ) {
          list.add(
                  text.substring(
                          start,
                          index + 1
                  )
          );

          start = -1;
        }
      } else {
        // start marks only the outermost '{', so nested objects stay inside their parent's
        // substring.
        if (
                depth == 0
        ) {
          start = index;
        }

        depth++;
      }
    }

    // When no complete object is found, the whole trimmed text is returned as a single item. For
    // example, "ok" becomes ["ok"].
    if (
            list.isEmpty()
    ) {
      list.add(
              text
      );
    }

    return list;
  }

  /**
   * Shared defaults for every label: 11 by 5 dp padding, size in sp, one line, 108 to 260 dp
   * width, centred. Callers override widths and padding afterwards.
   */
  public final TextView createTextView(
      float sizeSp,
      boolean bold
  ) {
    TextView view =
        new TextView(
                this
        );

    view.setPadding(
            dp(11),
            dp(5),
            dp(11),
            dp(5)
    );

    view.setTextSize(
            TypedValue
                    .COMPLEX_UNIT_SP,
            sizeSp
    );

    view.setMaxLines(
            1
    );

    view.setMinWidth(
            dp(108)
    );

    view.setMaxWidth(
            dp(260)
    );

    view.setGravity(
            Gravity.CENTER
    );

    view.setTextAlignment(
            View.TEXT_ALIGNMENT_CENTER
    );

    if (
            bold
    ) {
      // Keeps the current typeface family and adds bold.
      view.setTypeface(
              view.getTypeface(),
              Typeface.BOLD
      );
    }

    return view;
  }

  /**
   * Converts dp to pixels, rounding to nearest. Example: at density 2.75, dp(18) gives 49.5 + 0.5
   * = 50 px.
   */
  public final int dp(
      int value
  ) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * A flat rectangle with no corners or stroke. It is static because it needs no resources.
   */
  public static GradientDrawable solidDrawable(
      int color
  ) {
    GradientDrawable drawable =
        new GradientDrawable();

    drawable.setShape(
            GradientDrawable.RECTANGLE
    );

    drawable.setColor(
            color
    );

    return drawable;
  }

  /**
   * A square-cornered rectangle. The stroke width is converted from dp, so at density 2 a 1 dp
   * border is 2 px.
   */
  public final GradientDrawable strokedDrawable(
      int fill,

      int stroke,

      int strokeDp
  ) {
    GradientDrawable drawable =
        new GradientDrawable();

    drawable.setShape(
            GradientDrawable.RECTANGLE
    );

    drawable.setColor(
            fill
    );

    drawable.setCornerRadius(
            0f
    );

    drawable.setStroke(
            dp(strokeDp),
            stroke
    );

    return drawable;
  }

  /**
   * Persists station state and updates the field mirrors, but does not redraw. Callers follow it
   * with updateOverlayContent or a posted refresh. apply() updates memory at once and writes to
   * disk in the background.
   */
  public final void saveStationInfo(
      String callsign,

      String stationName,

      String qth,

      String lastCallsign,

      int todayQsoCount,

      String style
  ) {
    prefs()
            .edit()
            .putString(
                    "callsign",
                    callsign
            )

            .putString(
                    "stationName",
                    stationName
            )

            .putString(
                    "qth",
                    qth
            )

            .putString(
                    "lastCallsign",
                    lastCallsign
            )

            .putInt(
                    "todayQsoCount",
                    todayQsoCount
            )

            .putString(
                    "style",
                    style
            )

            .apply();

    // currentCallsign is not updated here. Only onCreate derives it in the shown code.
    this.callsign = callsign;

    this.stationName = stationName;

    this.qth = qth;

    this.lastCallsign = lastCallsign;

    this.todayQsoCount =
        todayQsoCount;
  }
}
