/*
 * Base for the channel handlers. It holds the hosting activity and a map from channel name to a
 * call waiting for a permission result. Subclasses run a call with handleMethodCall and hand a
 * parked call back through remove.
 */
package com.zenrofen.roapp.beta;

import android.app.Activity;
import android.util.Pair;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public abstract class CallHandler implements MethodChannel.MethodCallHandler {
    protected final Activity context;
    protected final Map<String, Pair<MethodCall, MethodChannel.Result>> pendingMethodCalls = new HashMap<>();

    public CallHandler(Activity activity) {
        this.context = activity;
    }

    public abstract void handleMethodCall(MethodCall call, MethodChannel.Result result);
    public abstract Pair<MethodCall, MethodChannel.Result> remove();
}
