// Stand-in for the registrant that Flutter's tooling generates. This app names no plugins, so it
// registers none.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterActivity activity) {
    }
}
