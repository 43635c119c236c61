// Stand-in for the app's start on a device: a console that runs MainActivity under Robolectric
// (through AppHost) and takes typed commands in place of the Flutter UI layer's channel calls, the
// Android system's part (overlay permission, background/foreground, delivering the service
// intents, time passing) and the user's finger on the overlay window. It prints each answer, each
// service intent delivered, each activity the app starts and what the overlay window shows; `js`
// answers the JavaScript the app ran in its web view, as Robolectric's web view runs no page.
// Start: mvn -q test-compile exec:java -Dexec.mainClass=host.Console
package host;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.example.fmo_show.OverlayService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app from typed lines: main runs Session as a JUnit test so that Robolectric sets up
 * the Android side, and loop reads one command per line, hands it to run and then calls
 * afterCommand. Every command acts through AppHost; afterCommand then idles the main looper,
 * prints each reply in pending that has been answered since, drains the activities the app started
 * and announces a script the web view has not shown yet. A command that throws is printed and the
 * session goes on; end of input, quit or exit ends it.
 */
public final class Console {
    private static final String HELP = String.join("\n",
            "Commands:",
            "  call <channel> <method> [json]   channel: app, audio, site, overlay, image;",
            "                                   a JSON string \"@path\" stands for the bytes of that file",
            "  grant | revoke                   the overlay permission",
            "  background | foreground          the activity's onStop / onStart",
            "  wait <seconds>                   the main looper runs; service intents are delivered",
            "  overlay                          what the overlay window shows",
            "  screen <file.png>                draws the window into a PNG",
            "  drag <dx> <dy> | tap | close     a finger on the window (close: the \"×\" button)",
            "  js <value>                       answers the JavaScript the app last ran in its web view",
            "  help | quit");

    /** Runs the session under Robolectric; Robolectric's main thread never lets the JVM end. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Robolectric side; native graphics so that `screen` draws real text. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Session {
        @Test
        public void run() throws IOException {
            new Console().loop(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
    }

    private AppHost host;
    private boolean inBackground;
    private final Map<AppHost.Reply, String> pending = new LinkedHashMap<>();
    private ValueCallback<String> shownScript;
    private ValueCallback<String> answeredScript;

    private void loop(BufferedReader in) throws IOException {
        host = new AppHost();
        host.log = line -> System.out.println("  " + line);
        System.out.println("MainActivity is running. Type help for the commands.");
        afterCommand();
        String line;
        while (true) {
            System.out.print("> ");
            System.out.flush();
            if ((line = in.readLine()) == null) {
                break;
            }
            String[] words = line.trim().split("\\s+", 4);
            if (words[0].equals("quit") || words[0].equals("exit")) {
                break;
            }
            try {
                run(words, line.trim());
            } catch (Throwable failure) {
                System.out.println("  failed: " + failure);
            }
            afterCommand();
        }
    }

    private void run(String[] words, String line) throws Exception {
        switch (words[0]) {
            case "":
                return;
            case "call": {
                if (words.length < 3) {
                    System.out.println("  usage: call <channel> <method> [json]");
                    return;
                }
                Object arguments = words.length > 3 ? fromJson(new JSONTokener(words[3]).nextValue()) : null;
                AppHost.Reply reply = host.call(words[1], words[2], arguments);
                if (reply.answered) {
                    System.out.println("  -> " + reply);
                } else {
                    System.out.println("  -> (no answer yet)");
                    pending.put(reply, words[1] + " " + words[2]);
                }
                return;
            }
            case "grant":
            case "revoke":
                host.setOverlayPermission(words[0].equals("grant"));
                System.out.println("  overlay permission " + (words[0].equals("grant") ? "granted" : "revoked"));
                return;
            case "background":
            case "foreground": {
                boolean background = words[0].equals("background");
                if (background == inBackground) {
                    System.out.println("  already in the " + words[0]);
                    return;
                }
                if (background) {
                    host.background();
                } else {
                    host.foreground();
                }
                inBackground = background;
                System.out.println("  ran " + (background ? "onStop" : "onStart"));
                return;
            }
            case "wait":
                host.runFor(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
                return;
            case "overlay":
                printOverlay();
                return;
            case "screen":
                screen(line.substring("screen".length()).trim());
                return;
            case "drag":
                if (window() != null) {
                    host.drag(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                    OverlayService service = host.service();
                    System.out.println("  window at " + position(service));
                }
                return;
            case "tap":
                if (window() != null) {
                    host.tap();
                }
                return;
            case "close":
                if (window() != null) {
                    host.close();
                }
                return;
            case "js":
                answerScript(line.substring("js".length()).trim());
                return;
            case "help":
                System.out.println(HELP);
                return;
            default:
                System.out.println("  unknown command; type help");
        }
    }

    /** The main thread gets through what is due; then new answers, activities and scripts show. */
    private void afterCommand() {
        // Unlike a device, whose main thread runs on its own, work posted to the main looper here
        // runs only at this point, after each command.
        shadowOf(Looper.getMainLooper()).idle();
        for (Iterator<Map.Entry<AppHost.Reply, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<AppHost.Reply, String> entry = it.next();
            if (entry.getKey().answered) {
                System.out.println("  " + entry.getValue() + " -> " + entry.getKey());
                it.remove();
            }
        }
        Application application = host.application();
        Intent started;
        while ((started = shadowOf(application).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + AppHost.describe(started));
        }
        WebView webView = host.activity.webView;
        if (webView != null) {
            ShadowWebView shadow = shadowOf(webView);
            ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
            if (callback != null && callback != shownScript) {
                shownScript = callback;
                System.out.println("  web view (" + shadow.getLastLoadedUrl() + ") runs JavaScript: "
                        + shadow.getLastEvaluatedJavascript() + "\n  answer it with: js <value>");
            }
        }
    }

    private void answerScript(String value) {
        WebView webView = host.activity.webView;
        ValueCallback<String> callback = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // A real WebView calls this callback itself with the script's result; here it fires only
        // through `js`, and answeredScript keeps the same callback from getting a second value.
        if (callback == null || callback == answeredScript) {
            System.out.println("  no JavaScript is waiting for an answer");
            return;
        }
        answeredScript = callback;
        callback.onReceiveValue(value);
    }

    private View window() {
        OverlayService service = host.service();
        if (service == null || service.overlayRoot == null) {
            System.out.println(service == null ? "  the overlay service is not running" : "  the overlay shows no window");
            return null;
        }
        return service.overlayRoot;
    }

    private void printOverlay() {
        if (window() == null) {
            return;
        }
        OverlayService service = host.service();
        System.out.println("  callsign:      " + service.callsignView.getText());
        System.out.println("  last callsign: " + service.lastCallsignView.getText());
        System.out.println("  station:       " + service.stationNameView.getText());
        System.out.println("  QTH:           " + service.qthView.getText());
        System.out.println("  distance:      " + service.distanceView.getText());
        System.out.println("  status:        " + (service.statusText.getVisibility() == View.VISIBLE
                ? service.statusText.getText()
                : String.format(Locale.ROOT, "waveform, level %.3f", service.waveformView.targetLevel)));
        System.out.println("  style:         " + service.waveformView.style);
        System.out.println("  position:      " + position(service));
    }

    private static String position(OverlayService service) {
        DisplayMetrics screen = service.getResources().getDisplayMetrics();
        return "x=" + service.overlayParams.x + " y=" + service.overlayParams.y + " (window "
                + service.overlayRoot.getWidth() + "x" + service.overlayRoot.getHeight() + ", screen "
                + screen.widthPixels + "x" + screen.heightPixels + ")";
    }

    private void screen(String file) throws IOException {
        View root = window();
        if (root == null) {
            return;
        }
        if (file.isEmpty()) {
            System.out.println("  usage: screen <file.png>");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** JSON as the Flutter codec delivers it: Map, List, Integer/Long/Double, String, Boolean, null. */
    private static Object fromJson(Object value) throws Exception {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Flutter's standard codec can deliver byte[] for byte data, which JSON has no form for; a
        // string starting with @ is read from that file instead, so "@sample.wav" becomes that
        // file's bytes.
        if (value instanceof String && ((String) value).startsWith("@")) {
            return Files.readAllBytes(Paths.get(((String) value).substring(1)));
        }
        return value;
    }
}
