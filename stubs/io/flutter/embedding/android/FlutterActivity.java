// Stand-in for Flutter's FlutterActivity, which no registry here serves: an Activity that creates
// the engine in onCreate and hands it to configureFlutterEngine, as the real one does. No Flutter UI
// is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine this activity created, whose Dart side a test or the launcher plays. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
