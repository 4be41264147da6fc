// Stand-in for Flutter's messenger between native code and Dart: it carries method calls as they are,
// with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  void send(String channel, MethodCall call);
}
