// Stand-in for the app's start: the Android system and the Flutter UI layer around MainActivity,
// under Robolectric. It starts the activity, calls its platform channels as the Dart side would,
// grants or revokes the overlay permission, moves the app to the background or foreground, and
// delivers the service intents the app sends to OverlayService, which Robolectric does not route.
package host;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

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

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    /** One channel answer: exactly one of the three kinds, as the Flutter engine would pass it on. */
    public static final class Reply implements ChannelResult {
        public boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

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

    public AppHost() {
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
            if (serviceController == null) {
                serviceController = Robolectric.buildService(OverlayService.class, intent).create();
            }
            serviceController.withIntent(intent).startCommand(0, ++startId);
            destroyIfStopped();
        }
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
    }

    /**
     * Lets the main looper run for the given time, the clock following the real one, so that
     * socket threads get through and delayed posts come due; service intents are delivered as
     * they are sent.
     */
    public void runFor(Duration duration) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + duration.toNanos();
        while (true) {
            deliverServiceIntents();
            long left = end - System.nanoTime();
            if (left <= 0) {
                break;
            }
            long step = Math.min(left, 10_000_000L);
            try {
                Thread.sleep(step / 1_000_000L, (int) (step % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            looper.idleFor(Duration.ofNanos(step));
        }
        looper.idle();
        deliverServiceIntents();
    }
}
