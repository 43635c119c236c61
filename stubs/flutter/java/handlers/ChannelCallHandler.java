// Stand-in for the Flutter host, which is not served from a registry: the app-side handler of
// one platform channel.
package handlers;

import calls.ChannelCall;
import results.ChannelResult;

public interface ChannelCallHandler {

    void onCall(ChannelCall call, ChannelResult result);
}
