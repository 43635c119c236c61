// Stand-in for the app's start: the Android system and the Flutter UI layer around MainActivity,
// under Robolectric. It starts the activity, calls its platform channels as the Dart side would,
// grants or revokes the overlay permission, moves the app to the background or foreground, and
// delivers the service intents the app sends to OverlayService, which Robolectric does not route;
// it also acts on the overlay window as a finger would (drag, tap, the close button) and changes the
// device's configuration.
package host;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import calls.ChannelCall;
import com.example.fmo_show.MainActivity;
import com.example.fmo_show.OverlayService;
import results.ChannelResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    /** One channel answer: exactly one of the three kinds, as the Flutter engine would pass it on. */
    public static final class Reply implements ChannelResult {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        /**
         * Nothing here prevents a second answer: a later success, error or notImplemented just
         * sets its fields on top of the first. The Flutter engine instead throws once a reply has
         * been submitted.
         */
        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!answered) return "(no answer yet)";
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "success " + value;
        }
    }

    public final ActivityController<MainActivity> activityController;
    public final MainActivity activity;
    public ServiceController<OverlayService> serviceController;
    private int startId;
    /** Told of each service intent delivered and of the service's end, as they happen. */
    public Consumer<String> log = line -> {
    };

    public AppHost() {
        // A new process: the service's statics start unset (a Robolectric sandbox keeps them).
        OverlayService.instance = null;
        OverlayService.audioOwnedByOverlay = false;
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
    }

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The running service, or null. */
    public OverlayService service() {
        return serviceController == null ? null : serviceController.get();
    }

    /** Calls a channel by its short name ("app", "audio", "site", "overlay", "image"). */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().call("com.example.fmo_show/" + channel, new ChannelCall(method, arguments), reply);
        return reply;
    }

    public void setOverlayPermission(boolean granted) {
        ShadowSettings.setCanDrawOverlays(granted);
    }

    public void background() {
        activityController.pause().stop();
    }

    public void foreground() {
        activityController.restart().resume();
    }

    /**
     * Hands every service intent the app started or stopped to OverlayService, as the system would:
     * the first start creates the service, a stop or stopSelf destroys it. Returns the intents.
     */
    public List<Intent> deliverServiceIntents() {
        ShadowApplication app = shadowOf(application());
        List<Intent> delivered = new ArrayList<>();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            delivered.add(intent);
            log.accept("service intent: " + describe(intent));
            if (serviceController == null) {
                serviceController = Robolectric.buildService(OverlayService.class, intent).create();
            }
            serviceController.withIntent(intent).startCommand(0, ++startId);
            destroyIfStopped();
        }
        // The service may also stop itself outside an intent (e.g. its window's close button).
        destroyIfStopped();
        if (app.getNextStoppedService() != null && serviceController != null) {
            destroyService();
        }
        return delivered;
    }

    /** The system's sticky restart after the process was killed: a new service gets a null intent. */
    public void restartSticky() {
        if (serviceController != null) {
            destroyService();
        }
        serviceController = Robolectric.buildService(OverlayService.class).create();
        serviceController.get().onStartCommand(null, 0, ++startId);
        destroyIfStopped();
    }

    private void destroyIfStopped() {
        if (serviceController != null && shadowOf(serviceController.get()).isStoppedBySelf()) {
            destroyService();
        }
    }

    public void destroyService() {
        serviceController.destroy();
        serviceController = null;
        log.accept("service destroyed");
    }

    /**
     * Lets the main looper run for the given time, the clock following the real one, so that
     * socket threads get through and delayed posts come due; service intents are delivered as
     * they are sent.
     */
    public void runFor(Duration duration) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long total = duration.toNanos();
        long start = System.nanoTime();
        long advanced = 0;
        while (true) {
            deliverServiceIntents();
            if (advanced >= total) {
                break;
            }
            long nap = Math.min(total - advanced, 10_000_000L);
            try {
                Thread.sleep(nap / 1_000_000L, (int) (nap % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // The clock moves as much as real time did, and by the whole duration in the end.
            long step = Math.min(System.nanoTime() - start, total) - advanced;
            looper.idleFor(Duration.ofNanos(step));
            advanced += step;
        }
        looper.idle();
        deliverServiceIntents();
    }

    /** A finger on the overlay window, off its buttons, moved by (dx, dy) pixels and lifted. */
    public void drag(int dx, int dy) {
        View root = service().overlayRoot;
        float x = root.getWidth() / 4f;
        float y = root.getHeight() / 2f;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(root, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** A finger put down on the overlay window, off its buttons, and lifted in place. */
    public void tap() {
        View root = service().overlayRoot;
        touch(root, MotionEvent.ACTION_DOWN, root.getWidth() / 4f, root.getHeight() / 2f);
        touch(root, MotionEvent.ACTION_UP, root.getWidth() / 4f, root.getHeight() / 2f);
    }

    /** A tap on the window's close button ("×"). */
    public void close() {
        View button = service().closeButton;
        touch(button, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, button.getHeight() / 2f);
        touch(button, MotionEvent.ACTION_UP, button.getWidth() / 2f, button.getHeight() / 2f);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // A click is posted to the main thread, as on a device.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's configuration changes (e.g. "+land" turns the screen): the running service is
     * told, as the system tells it.
     */
    public void configurationChange(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        if (service() != null) {
            service().onConfigurationChanged(application().getResources().getConfiguration());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An intent as one line: action, data, component, extras. */
    public static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            line.append(' ').append(intent.getData());
        }
        if (intent.getComponent() != null) {
            line.append(' ').append(intent.getComponent().getShortClassName());
        }
        if (intent.getFlags() != 0) {
            line.append(" flags=0x").append(Integer.toHexString(intent.getFlags()));
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return line.toString();
    }
}
