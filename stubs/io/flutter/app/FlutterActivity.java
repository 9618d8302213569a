// Stand-in for the Flutter engine's activity (io.flutter.app.FlutterActivity); no registry serves
// the engine. It makes and shows one FlutterView, the way into the app's method channels.
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.view.FlutterView;

public class FlutterActivity extends Activity {
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterView = new FlutterView(this);
        setContentView(flutterView);
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }
}
