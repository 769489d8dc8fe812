// Stand-in for Flutter's BinaryMessenger (Flutter's engine is not served by any registry): the host
// that carries a channel's method calls to the handler set on it. Calls arrive decoded here.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
