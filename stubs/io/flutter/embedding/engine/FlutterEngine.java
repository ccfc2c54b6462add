// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.FlutterEngine):
// no Dart VM runs; the engine only carries the messenger between the app and the Dart side.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
