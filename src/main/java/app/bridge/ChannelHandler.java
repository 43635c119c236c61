/*
 * Routes method calls from the app's UI layer to native Android work, picking a set of methods by
 * the channel index fixed at construction: 0 reports the package version, 1 drives streamed 16-bit
 * mono PCM playback through the activity's AudioTrack, 2 hands getSiteUv to a task on the UI
 * thread, 3 controls the overlay service, and any other index saves PNG bytes to app storage.
 * Playback state lives in fields on the shared MainActivity, so "start" must build a track before
 * "write" data can be queued on the activity's audio executor. Overlay settings travel either as
 * intents to OverlayService or through the "fmo_overlay_native" SharedPreferences file. Unknown
 * method names get notImplemented.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import calls.ChannelCall;
import com.example.fmo_show.MainActivity;
import com.example.fmo_show.OverlayService;
import handlers.ChannelCallHandler;
import results.ChannelResult;
import runnables.ActivityTask;
import support.OverlayStatus;
import tasks.AudioTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

/**
 * One instance serves one channel index; several instances can share the same activity, so the
 * audio and overlay branches all read and write the same activity fields.
 */
public final class ChannelHandler implements ChannelCallHandler {
    public final int channel;
    public final MainActivity activity;

    public ChannelHandler(MainActivity mainActivity, int channel) {
        this.channel = channel;
        this.activity = mainActivity;
    }

    /**
     * Most branches answer the result before returning; getSiteUv instead passes the result to a
     * task posted on the UI thread, which must answer it later.
     */
    @Override // handlers.ChannelCallHandler
    public final void onCall(ChannelCall call, ChannelResult result) {
        MainActivity mainActivity = this.activity;
        switch (this.channel) {
            case 0: {
                if (call.method.equals("getVersionName")) {
                    try {
                        // getPackageInfo on the app's own package name; any Throwable here,
                        // including a lookup failure, becomes a VERSION_LOOKUP_FAILED error
                        // carrying the exception message.
                        PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                        String versionName = packageInfo.versionName;
                        if (versionName == null) {
                            // A null versionName is reported as "0.0.0" rather than failing the
                            // call.
                            versionName = "0.0.0";
                        }
                        result.success(versionName);
                        return;
                    } catch (Throwable e) {
                        result.error("VERSION_LOOKUP_FAILED", e.getMessage(), null);
                        return;
                    }
                }
                result.notImplemented();
                return;
            }
            case 1: {
                switch (call.method) {
                    case "stop":
                        mainActivity.stopAudio();
                        result.success(null);
                        return;
                    case "start": {
                        Object arguments = call.arguments;
                        // Arguments that are not a Map count as absent, so a missing or mistyped
                        // sampleRate falls back to 8000 Hz; a Double such as 44100.0 is truncated
                        // by intValue to 44100.
                        Map<?, ?> args = arguments instanceof Map ? (Map<?, ?>) arguments : null;
                        Object rateValue = args != null ? args.get("sampleRate") : null;
                        Number rateNumber = rateValue instanceof Number ? (Number) rateValue : null;
                        int sampleRate = rateNumber != null ? rateNumber.intValue() : 8000;
                        AudioTrack audioTrack = mainActivity.audioTrack;
                        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            // keep the ready track and only refresh its volume
                            try {
                                audioTrack.setVolume(mainActivity.muted ? 0.0f : 1.0f);
                            } catch (Throwable ignored) {
                            }
                        } else {
                            mainActivity.stopAudio();
                            // getMinBufferSize returns a negative error code for unsupported
                            // parameters, so the next line treats any value at or below zero as 0
                            // and relies on the rate-based size alone.
                            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            // twice the minimum buffer, or sampleRate * 0.6 if that is larger
                            int bufferSize = Math.max(minBufferSize > 0 ? minBufferSize * 2 : 0, sampleRate * 600 / 1000);
                            // The prebuffer is 80 ms of samples in bytes: at 8000 Hz that is 8000
                            // * 80 / 1000 = 640; the 320-byte floor applies only below 4000 Hz.
                            // bufferedBytes and playbackStarted are reset so the new track starts
                            // from an empty prebuffer.
                            mainActivity.prebufferBytes = Math.max(320, sampleRate * 80 / 1000);
                            mainActivity.bufferedBytes = 0;
                            mainActivity.playbackStarted = false;
                            AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
                            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                            // MODE_STREAM means samples are pushed later by write calls instead of
                            // being loaded up front; this branch does not call play on the track.
                            AudioTrack track = new AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(format).setBufferSizeInBytes(bufferSize).setTransferMode(AudioTrack.MODE_STREAM).build();
                            try {
                                track.setVolume(mainActivity.muted ? 0.0f : 1.0f);
                            } catch (Throwable ignored) {
                            }
                            // The new track replaces the activity's field only after its volume is
                            // set, so a later "setMuted" or "start" sees it.
                            mainActivity.audioTrack = track;
                        }
                        result.success(null);
                        return;
                    }
                    case "write": {
                        Object arguments = call.arguments;
                        byte[] bytes = arguments instanceof byte[] ? (byte[]) arguments : null;
                        // Every non-empty chunk is forwarded to a running overlay service first,
                        // even when the activity is muted or the overlay owns the audio.
                        if (bytes != null && bytes.length != 0) {
                            OverlayService overlayService;
                            if (bytes.length != 0 && (overlayService = OverlayService.instance) != null) {
                                overlayService.onAudioChunk(bytes);
                            }
                        }
                        // Empty, missing or non-byte-array data, or a muted activity, ends the
                        // call successfully without queuing playback.
                        if (bytes == null || bytes.length == 0 || mainActivity.muted) {
                            result.success(null);
                            return;
                        }
                        // When the overlay owns the audio, the activity does not queue the chunk
                        // as well, so the same data is not played twice.
                        if (OverlayService.audioOwnedByOverlay) {
                            result.success(null);
                            return;
                        }
                        // The executor task gets its own array, so it does not share the incoming
                        // buffer with the caller while it waits to run.
                        byte[] copy = Arrays.copyOf(bytes, bytes.length);
                        // The call is answered as soon as the task is queued, before the audio is
                        // written.
                        mainActivity.audioExecutor.execute(new AudioTask(1, mainActivity, copy));
                        result.success(null);
                        return;
                    }
                    case "setMuted": {
                        Object arguments = call.arguments;
                        Boolean muted = arguments instanceof Boolean ? (Boolean) arguments : null;
                        // Any argument that is not a Boolean means unmuted.
                        mainActivity.muted = muted != null ? muted.booleanValue() : false;
                        AudioTrack audioTrack = mainActivity.audioTrack;
                        // With no track yet, only the flag changes; "start" applies it when it
                        // builds or reuses a track.
                        if (audioTrack != null) {
                            try {
                                audioTrack.setVolume(mainActivity.muted ? 0.0f : 1.0f);
                            } catch (Throwable ignored) {
                            }
                        }
                        result.success(null);
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 2: {
                if (call.method.equals("getSiteUv")) {
                    Object arguments = call.arguments;
                    Map<?, ?> args = arguments instanceof Map ? (Map<?, ?>) arguments : null;
                    String baseUrl = "https://localhost/";
                    if (args != null) {
                        Object baseUrlValue = args.get("baseUrl");
                        if (baseUrlValue != null) {
                            String baseUrlText = baseUrlValue.toString();
                            if (baseUrlText != null) {
                                baseUrl = baseUrlText;
                            }
                        }
                    }
                    mainActivity.runOnUiThread(new ActivityTask(mainActivity, baseUrl, result, 7));
                    return;
                }
                result.notImplemented();
                return;
            }
            case 3: {
                Object arguments = call.arguments;
                switch (call.method) {
                    case "isEnabled":
                        result.success(Boolean.valueOf(OverlayStatus.isEnabled(mainActivity)));
                        return;
                    case "setEnabled": {
                        Map<?, ?> args = arguments instanceof Map ? (Map<?, ?>) arguments : null;
                        Object enabledValue = args != null ? args.get("enabled") : null;
                        Boolean enabledFlag = enabledValue instanceof Boolean ? (Boolean) enabledValue : null;
                        // enabled defaults to false and requestPermission to true, so a call with
                        // no map arguments turns the overlay off.
                        boolean enabled = enabledFlag != null ? enabledFlag.booleanValue() : false;
                        Object requestValue = args != null ? args.get("requestPermission") : null;
                        Boolean requestFlag = requestValue instanceof Boolean ? (Boolean) requestValue : null;
                        boolean requestPermission = requestFlag != null ? requestFlag.booleanValue() : true;
                        if (!enabled) {
                            // Disabling sends the STOP action to the service; if startService
                            // throws, for example when a background start is refused, stopService
                            // is used instead. The reply is false, meaning the overlay is off.
                            Intent stopIntent = new Intent(mainActivity, OverlayService.class).setAction("com.example.fmo_show.overlay.STOP");
                            try {
                                mainActivity.startService(stopIntent);
                            } catch (Throwable ignored) {
                                mainActivity.stopService(new Intent(mainActivity, OverlayService.class));
                            }
                            result.success(Boolean.FALSE);
                            return;
                        }
                        // The service is only started when the app may draw over other apps; on
                        // API 26 and later the start goes through the foreground-start helper.
                        if (Settings.canDrawOverlays(mainActivity)) {
                            Intent startIntent = new Intent(mainActivity, OverlayService.class).setAction("com.example.fmo_show.overlay.START").putExtra("appForeground", true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                AndroidCompat.startForegroundCompat(mainActivity, startIntent);
                            } else {
                                mainActivity.startService(startIntent);
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        // Without the permission, the settings page for this package is opened; if
                        // that intent cannot be started, the general overlay-permission page is
                        // tried. The reply is false either way, so the caller must call again once
                        // permission is granted.
                        if (requestPermission) {
                            try {
                                mainActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())));
                            } catch (Throwable ignored) {
                                mainActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"));
                            }
                        }
                        result.success(Boolean.FALSE);
                        return;
                    }
                    case "configureAudio": {
                        Map<?, ?> args = arguments instanceof Map ? (Map<?, ?>) arguments : null;
                        Object mutedValue = args != null ? args.get("muted") : null;
                        Boolean mutedFlag = mutedValue instanceof Boolean ? (Boolean) mutedValue : null;
                        boolean audioMuted = mutedFlag != null ? mutedFlag.booleanValue() : false;
                        Object muteSelfValue = args != null ? args.get("muteSelfAudio") : null;
                        Boolean muteSelfFlag = muteSelfValue instanceof Boolean ? (Boolean) muteSelfValue : null;
                        boolean muteSelfAudio = muteSelfFlag != null ? muteSelfFlag.booleanValue() : false;
                        // Both flags are persisted whether or not the overlay is running, and a
                        // running overlay is also sent them by intent; failures to deliver that
                        // intent are ignored.
                        mainActivity.getSharedPreferences("fmo_overlay_native", Context.MODE_PRIVATE).edit().putBoolean("audioMuted", audioMuted).putBoolean("muteSelfAudio", muteSelfAudio).apply();
                        if (OverlayStatus.isEnabled(mainActivity)) {
                            Intent audioIntent = new Intent(mainActivity, OverlayService.class).setAction("com.example.fmo_show.overlay.CONFIGURE_AUDIO").putExtra("audioMuted", audioMuted).putExtra("muteSelfAudio", muteSelfAudio);
                            try {
                                mainActivity.startService(audioIntent);
                            } catch (Throwable ignored) {
                            }
                        }
                        result.success(null);
                        return;
                    }
                    case "configure": {
                        Map<?, ?> args = arguments instanceof Map ? (Map<?, ?>) arguments : null;
                        Object hostValue = args != null ? args.get("host") : null;
                        // host is trimmed and becomes "" when missing.
                        String trimmedHost = hostValue != null ? StringsKt.trim(hostValue.toString()).toString() : null;
                        String host = trimmedHost == null ? "" : trimmedHost;
                        Object portValue = args != null ? args.get("port") : null;
                        Number portNumber = portValue instanceof Number ? (Number) portValue : null;
                        // port accepts a Number or a numeric string: "8080" parses to 8080, while
                        // "80a" or a missing value gives 0.
                        Integer parsedPort = portNumber == null && portValue != null ? StringsKt.toIntOrNull(portValue.toString()) : null;
                        int port = portNumber != null ? portNumber.intValue() : parsedPort != null ? parsedPort.intValue() : 0;
                        Object protocolValue = args != null ? args.get("protocol") : null;
                        String protocol = protocolValue != null ? StringsKt.trim(protocolValue.toString()).toString() : null;
                        if (protocol == null) {
                            protocol = "";
                        }
                        // A blank host or a port of 0 or less stores nothing yet still answers
                        // success.
                        if (host.length() > 0 && port > 0) {
                            // The match is exact and case-sensitive after trimming: "wss" stays
                            // "wss", while "WSS", "" or "http" all become "ws".
                            String scheme = protocol.equals("wss") ? "wss" : "ws";
                            // While the overlay runs, the service stores the endpoint itself, as it
                            // compares the stored one with the new one to restart its sockets.
                            if (OverlayStatus.isEnabled(mainActivity)) {
                                Intent configureIntent = new Intent(mainActivity, OverlayService.class).setAction("com.example.fmo_show.overlay.CONFIGURE").putExtra("host", host).putExtra("port", port).putExtra("protocol", scheme);
                                try {
                                    mainActivity.startService(configureIntent);
                                } catch (Throwable ignored) {
                                }
                            } else {
                                // With the overlay off, the endpoint is only stored in
                                // preferences.
                                mainActivity.getSharedPreferences("fmo_overlay_native", Context.MODE_PRIVATE).edit().putString("host", host).putInt("port", port).putString("protocol", scheme).apply();
                            }
                        }
                        result.success(null);
                        return;
                    }
                    case "update": {
                        Map<?, ?> args = arguments instanceof Map ? (Map<?, ?>) arguments : null;
                        Object callsignValue = args != null ? args.get("callsign") : null;
                        // Each text field is trimmed and, when blank, replaced with a fixed
                        // default label; lastCallsign alone may stay empty.
                        String callsign = callsignValue != null ? StringsKt.trim(callsignValue.toString()).toString() : null;
                        if (callsign == null) {
                            callsign = "";
                        }
                        if (callsign.length() == 0) {
                            callsign = "----";
                        }
                        Object stationValue = args != null ? args.get("stationName") : null;
                        String stationName = stationValue != null ? StringsKt.trim(stationValue.toString()).toString() : null;
                        if (stationName == null) {
                            stationName = "";
                        }
                        if (stationName.length() == 0) {
                            stationName = "未选择节点";
                        }
                        Object qthValue = args != null ? args.get("qth") : null;
                        String qth = qthValue != null ? StringsKt.trim(qthValue.toString()).toString() : null;
                        if (qth == null) {
                            qth = "";
                        }
                        if (qth.length() == 0) {
                            qth = "空闲";
                        }
                        Object lastCallsignValue = args != null ? args.get("lastCallsign") : null;
                        String lastCallsign = lastCallsignValue != null ? StringsKt.trim(lastCallsignValue.toString()).toString() : null;
                        if (lastCallsign == null) {
                            lastCallsign = "";
                        }
                        Object countValue = args != null ? args.get("todayQsoCount") : null;
                        Number countNumber = countValue instanceof Number ? (Number) countValue : null;
                        // The count accepts a Number or a numeric string: "12" gives 12, while a
                        // missing or unparseable value such as "x" gives the sentinel -1.
                        Integer count = countNumber != null ? Integer.valueOf(countNumber.intValue()) : countValue != null ? StringsKt.toIntOrNull(String.valueOf(countValue)) : null;
                        int todayQsoCount = count != null ? count.intValue() : -1;
                        Object styleValue = args != null ? args.get("style") : null;
                        String style = styleValue != null ? StringsKt.trim(styleValue.toString()).toString() : null;
                        if (style == null) {
                            style = "";
                        }
                        if (style.length() == 0) {
                            style = "fmo";
                        }
                        // Updates are dropped when the overlay is disabled; nothing is stored for
                        // later.
                        if (OverlayStatus.isEnabled(mainActivity)) {
                            Intent updateIntent = new Intent(mainActivity, OverlayService.class).setAction("com.example.fmo_show.overlay.UPDATE").putExtra("callsign", callsign).putExtra("stationName", stationName).putExtra("qth", qth).putExtra("lastCallsign", lastCallsign).putExtra("todayQsoCount", todayQsoCount).putExtra("style", style);
                            try {
                                // A plain service start is tried first; if it throws on API 26 or
                                // later, the same intent is retried as a foreground start, and a
                                // second failure is ignored.
                                mainActivity.startService(updateIntent);
                            } catch (Throwable ignored) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    try {
                                        AndroidCompat.startForegroundCompat(mainActivity, updateIntent);
                                    } catch (Throwable alsoIgnored) {
                                    }
                                }
                            }
                        }
                        result.success(null);
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            default: {
                if (call.method.equals("savePng")) {
                    Object arguments = call.arguments;
                    Map<?, ?> args = arguments instanceof Map ? (Map<?, ?>) arguments : null;
                    Object bytesValue = args != null ? args.get("bytes") : null;
                    byte[] bytes = bytesValue instanceof byte[] ? (byte[]) bytesValue : null;
                    String fileName = null;
                    if (args != null) {
                        Object fileNameValue = args.get("fileName");
                        if (fileNameValue != null) {
                            String fileNameText = fileNameValue.toString();
                            if (fileNameText != null) {
                                fileName = StringsKt.trim(fileNameText).toString();
                            }
                        }
                    }
                    String name = fileName != null ? fileName : "";
                    // Any name that does not end in lowercase ".png", including a blank or missing
                    // one or "x.PNG", is replaced by "sstv_" plus the current epoch milliseconds
                    // plus ".png".
                    if (!name.endsWith(".png")) {
                        name = "sstv_" + System.currentTimeMillis() + ".png";
                    }
                    // The name is settled before this check, but empty or non-byte-array data is
                    // rejected with EMPTY_PNG before any file is touched.
                    if (bytes == null || bytes.length == 0) {
                        result.error("EMPTY_PNG", "PNG data is empty", null);
                        return;
                    }
                    try {
                        // getExternalFilesDir returns null when shared storage is unavailable, so
                        // the internal files directory is used instead.
                        File picturesDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        if (picturesDir == null) {
                            picturesDir = mainActivity.getFilesDir();
                        }
                        File dir = new File(picturesDir, "FMOShow");
                        if (!dir.exists()) {
                            // If mkdirs fails, the FileOutputStream constructor below throws and
                            // the outer catch reports SAVE_FAILED.
                            dir.mkdirs();
                        }
                        // An existing file with the same name is truncated and overwritten.
                        File file = new File(dir, name);
                        FileOutputStream outputStream = new FileOutputStream(file);
                        try {
                            outputStream.write(bytes);
                        } catch (Throwable writeError) {
                            // closeFinally closes the stream and keeps any close error as
                            // suppressed on the write error, which is then rethrown to the outer
                            // catch.
                            CloseableKt.closeFinally(outputStream, writeError);
                            throw writeError;
                        }
                        outputStream.close();
                        // On success the reply is the absolute path of the written file.
                        result.success(file.getAbsolutePath());
                        return;
                    } catch (Throwable e) {
                        String message = e.getMessage();
                        // An exception without a message is reported as "save failed".
                        result.error("SAVE_FAILED", message != null ? message : "save failed", null);
                        return;
                    }
                }
                result.notImplemented();
                return;
            }
        }
    }
}
