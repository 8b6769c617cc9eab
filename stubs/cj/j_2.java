package cj;

import io.flutter.plugin.common.BinaryMessenger;

/** Stand-in for Flutter's MethodChannel (minified), over the BinaryMessenger stand-in. */
public class j_2 {

    /** MethodCallHandler. */
    public interface c_2 {
        void onMethodCall(i_2 call, d_2 result);
    }

    /** Result. */
    public interface d_2 {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public j_2(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** setMethodCallHandler */
    public void e(c_2 handler) {
        messenger.setMethodHandler(name, handler);
    }

    /** invokeMethod: a message to Dart. */
    public void c(String method, Object arguments) {
        // No codec and no reply: Flutter encodes the call and can hand Dart's answer to a Result.
        messenger.send(name, method, arguments);
    }
}
