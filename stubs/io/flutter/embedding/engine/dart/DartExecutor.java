// Stand-in for the Dart side of the Flutter engine: no Dart runs here. It keeps each channel's call handler,
// so that a caller (a test, the host) can deliver a method call as Dart would, and it keeps every method call
// that native code sends to Dart, in order.
package io.flutter.embedding.engine.dart;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
  /** Every call native code sent to Dart. */
  public final List<MethodCall> sentToDart = new CopyOnWriteArrayList<>();
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  @Override
  public void send(String channel, MethodCall call) {
    sentToDart.add(call);
  }

  /** Delivers a call from Dart to the channel's handler; a channel without one answers notImplemented. */
  public void deliver(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    }
  }
}
