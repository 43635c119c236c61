// Stand-in for the Flutter host, which is not served from a registry: a platform-channel method
// call as the Flutter engine hands it to the app.
package calls;

public final class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
