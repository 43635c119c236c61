// Stand-in for the Flutter host, which is not served from a registry: the activity that hosts the
// Flutter UI. It only creates the engine and lets the app configure it; nothing is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * Empty here, so no plugins are registered; Flutter's FlutterActivity by default registers the
     * generated plugins.
     */
    public void configureFlutterEngine(FlutterEngine engine) {
    }
}
