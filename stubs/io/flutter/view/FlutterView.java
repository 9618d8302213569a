// Stand-in for the Flutter engine's view (io.flutter.view.FlutterView). It keeps the handler set
// for each channel name and plays the Dart side's part: send() hands a call to that handler.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView extends View {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Delivers a call from the Dart side; a channel with no handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
