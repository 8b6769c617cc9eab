package cj;

import io.flutter.plugin.common.BinaryMessenger;

/** Stand-in for Flutter's EventChannel (minified), over the BinaryMessenger stand-in. */
public class c_2 {

    /** EventSink. */
    public interface b_2 {
        /**
         * Only error exists here. Flutter's EventSink also has success and endOfStream.
         */
        void error(String errorCode, String errorMessage, Object errorDetails);
    }

    /** StreamHandler: b is onListen, c is onCancel. */
    public interface d_2 {
        void b(Object arguments, b_2 events);

        void c(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public c_2(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** setStreamHandler */
    public void d(d_2 handler) {
        messenger.setStreamHandler(name, handler);
    }
}
