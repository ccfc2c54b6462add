// Stand-in for Flutter's Android embedding (io.flutter.embedding.android.FlutterActivity),
// which no reachable registry serves: only what MainActivity and the Dart side use.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/** An Activity that hosts a Flutter engine; the Dart UI itself is the host's. */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As the real embedding does: create the engine, then let the app set up its channels.
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Hook for the app's channels; there are no generated plugins to register here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine created in onCreate, through which the Dart side reaches the channels. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
