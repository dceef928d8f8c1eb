// Stand-in for Flutter's FlutterEngine, which no registry here serves: it runs no Dart code and
// holds only the executor whose messenger joins the platform side to the Dart-side stand-in.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
