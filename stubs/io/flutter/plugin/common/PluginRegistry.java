// Stands in for io.flutter.plugin.common.PluginRegistry (Flutter embedding); only its activity-result listener is used.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
