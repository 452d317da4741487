// Stands in for io.flutter.embedding.engine.plugins.activity.ActivityControlSurface (Flutter embedding): how the
// FlutterActivity attaches itself to its engine's plugins. Simplified: attachToActivity takes the Activity itself
// (Flutter's takes an ExclusiveAppComponent and a Lifecycle).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

public interface ActivityControlSurface {
    void attachToActivity(Activity activity);

    void detachFromActivity();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
