// Stand-in for the file that Flutter's tool generates for an app to register its plugins; this
// version has no plugin class to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
