// Stand-in for Flutter's FlutterActivity (the Flutter engine is not served here): it owns the
// engine's messenger and hands it to the two hooks.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.dart.DartExecutor;

public abstract class FlutterActivity extends Activity {
    public DartExecutor messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.messenger = new DartExecutor();
        // The hooks get the messenger itself, not a FlutterEngine as in Flutter, and no engine or
        // view is made.
        configureFlutterEngine(this.messenger);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(this.messenger);
        super.onDestroy();
    }

    public void configureFlutterEngine(DartExecutor messenger) {
    }

    public void cleanUpFlutterEngine(DartExecutor messenger) {
    }
}
