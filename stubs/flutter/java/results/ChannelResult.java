// Stand-in for the Flutter host, which is not served from a registry: the reply handle of a
// platform-channel call, answered once.
package results;

public interface ChannelResult {

    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
