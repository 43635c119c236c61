// Stand-in for the Flutter host, which is not served from a registry: the Flutter engine, reduced
// to its platform-channel routing. There is no Dart side; whoever plays the UI layer delivers
// calls through call().
package io.flutter.embedding.engine;

import calls.ChannelCall;
import handlers.ChannelCallHandler;
import results.ChannelResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterEngine {
    private final Map<String, ChannelCallHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Replaces the channel's handler; null removes it.
     */
    public void setHandler(String channel, ChannelCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Flutter's engine has no such method; its calls come from Dart through its DartExecutor.
     */
    public void call(String channel, ChannelCall call, ChannelResult result) {
        ChannelCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onCall(call, result);
    }
}
