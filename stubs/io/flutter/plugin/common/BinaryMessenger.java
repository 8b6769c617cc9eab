package io.flutter.plugin.common;

import cj.c_2;
import cj.i_2;
import cj.j_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Flutter's BinaryMessenger (the engine's Dart executor). The Flutter engine and its
 * Dart pages are a host that isn't rebuilt here: this keeps each channel's handler by name, lets the
 * Dart side (played by tests and the start example) call a method or listen on a channel and see the
 * reply, and records each message that the native side sends to Dart. Values pass as they are (no codec).
 */
public class BinaryMessenger {

    /** One message the native side sent to Dart. */
    public static final class Sent {
        public final String channel;
        public final String method;
        public final Object arguments;

        Sent(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** The native side's answer to one call from Dart; kind stays null while no answer has come. */
    public static final class Reply implements j_2.d_2, c_2.b_2 {
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            // Each answer overwrites the last, so a sink keeps only its latest event, while
            // Flutter throws IllegalStateException when a method reply is given twice.
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
            value = errorDetails;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if (kind == null) return "(no reply)";
            if ("error".equals(kind)) return "error " + code + ": " + message;
            return "success".equals(kind) ? "success " + value : kind;
        }
    }

    final Map<String, j_2.c_2> methodHandlers = new HashMap<>();
    final Map<String, c_2.d_2> streamHandlers = new HashMap<>();
    public final List<Sent> sent = new ArrayList<>();

    public void setMethodHandler(String channel, j_2.c_2 handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, c_2.d_2 handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    public void send(String channel, String method, Object arguments) {
        sent.add(new Sent(channel, method, arguments));
    }

    /**
     * Dart calls a method on a channel; with no handler there, the call is not implemented. As in
     * Flutter's MethodChannel, a handler that throws answers with the error "error" and its message;
     * a checked exception gets the engine's empty reply, which Dart reads as not implemented.
     */
    public Reply invokeFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        j_2.c_2 handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new i_2(method, arguments), reply);
        } catch (RuntimeException e) {
            // The details stay null here, while Flutter's MethodChannel sends the stack trace with
            // this error.
            reply.error("error", e.getMessage(), null);
        } catch (Exception e) {
            reply.notImplemented();
        }
        return reply;
    }

    /** Dart listens on an event channel; the returned sink records what the native side sends on it. */
    public Reply listenFromDart(String channel, Object arguments) {
        Reply sink = new Reply();
        // A channel with no handler throws NullPointerException here, where Flutter gives an empty
        // reply, and a second listen doesn't first cancel the one before, as EventChannel does.
        streamHandlers.get(channel).b(arguments, sink);
        return sink;
    }

    public void cancelFromDart(String channel, Object arguments) {
        streamHandlers.get(channel).c(arguments);
    }
}
