// Stand-in for the Flutter engine's Dart side: sends method calls to the plugins' channels and
// keeps their replies, listens on event channels, and records every method call and event that
// the plugins send back to Dart, in order.
package io.flutter.embedding.engine.dart;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final List<Message> sent = new ArrayList<>();

    /** One reply from a plugin: success, error or notImplemented; kind stays null until it comes. */
    public static final class Reply implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            value = errorDetails;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if (kind == null) {
                return "no reply";
            } else if (kind.equals("error")) {
                return "error " + code + ": " + message + (value == null ? "" : " " + value);
            }
            return kind.equals("success") ? "success " + value : kind;
        }
    }

    /** What a plugin sent to Dart: a method call, or an event (success, error, endOfStream). */
    public static final class Message {
        public final String channel;
        public final String kind;
        public final String method;
        public final Object value;

        Message(String channel, String kind, String method, Object value) {
            this.channel = channel;
            this.kind = kind;
            this.method = method;
            this.value = value;
        }
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /**
     * Dart has no handlers here: a call that asks for an answer gets notImplemented. As in
     * Flutter, a channel is only called on the main thread.
     */
    @Override
    public void invokeDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(channel + " " + method + " called off the main thread");
        }
        record(new Message(channel, "call", method, arguments));
        if (callback != null) {
            callback.notImplemented();
        }
    }

    private void sendEvent(String channel, String kind, Object value) {
        record(new Message(channel, kind, null, value));
    }

    private synchronized void record(Message message) {
        sent.add(message);
    }

    /** A method call from Dart; a channel without a handler answers notImplemented, as Flutter does. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = methodHandlers.get(channel);
        }
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /** Dart starts listening on an event channel; the reply is null on success, as Flutter's. */
    public Reply listen(String channel, Object arguments) {
        return stream(channel, arguments, true);
    }

    public Reply cancel(String channel, Object arguments) {
        return stream(channel, arguments, false);
    }

    private Reply stream(String channel, Object arguments, boolean listen) {
        Reply reply = new Reply();
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = streamHandlers.get(channel);
        }
        if (handler == null) {
            reply.error("error", "No active stream to " + (listen ? "listen" : "cancel"), null);
            return reply;
        }
        try {
            if (listen) {
                handler.onListen(arguments, new EventChannel.EventSink() {
                    @Override
                    public void success(Object event) {
                        sendEvent(channel, "success", event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        sendEvent(channel, "error", errorCode + ": " + errorMessage);
                    }

                    @Override
                    public void endOfStream() {
                        sendEvent(channel, "endOfStream", null);
                    }
                });
            } else {
                handler.onCancel(arguments);
            }
            reply.success(null);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /** Everything the plugins sent to Dart since the last take, oldest first. */
    public synchronized List<Message> takeSent() {
        List<Message> taken = new ArrayList<>(sent);
        sent.clear();
        return taken;
    }
}
