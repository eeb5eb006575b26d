// Stand-in for the Flutter engine: the messenger between the plugins' channels and the Dart side.
// Messages pass as Java objects, in the forms Flutter's standard codec gives them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A method call from a plugin to Dart; the callback, when given, gets Dart's answer. */
    void invokeDart(String channel, String method, Object arguments, MethodChannel.Result callback);
}
