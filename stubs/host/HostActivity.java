// Stand-in for Flutter's FlutterActivity (the Flutter engine is not served here): it owns the
// engine's messenger and hands it to the two hooks.
package host;

import android.app.Activity;
import android.os.Bundle;

import v3.c_2;

public abstract class HostActivity extends Activity {
    public c_2 messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.messenger = new c_2();
        configureFlutterEngine(this.messenger);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(this.messenger);
        super.onDestroy();
    }

    public void configureFlutterEngine(c_2 messenger) {
    }

    public void cleanUpFlutterEngine(c_2 messenger) {
    }
}
