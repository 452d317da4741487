/*
 * Checks that a boot broadcast starts a single background Flutter engine, kept in the static
 * BootReceiver.engine, only when the saved autoconnect setting is on, the action is a boot action
 * and VPN consent is already granted. Each case writes the setting, sends the broadcast to the
 * app's own receivers and then drains the main looper before it asserts.
 */
package com.ixronex.ixronex_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.channel.V2rayBoxPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** Boot autostart (job 2). */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    /**
     * The application Robolectric builds for each test; its preferences and broadcasts are the
     * ones BootReceiver sees.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The engine field is static and so outlives a test; clearing it here makes every test
        // start without an engine.
        BootReceiver.engine = null;
        // A null prepare result makes VpnService.prepare report that consent is already given.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        // A started engine is destroyed so it does not carry over into the next test.
        if (BootReceiver.engine != null) BootReceiver.engine.destroy();
        BootReceiver.engine = null;
    }

    private void boot(boolean autostart, String action) {
        // The key goes into the file Flutter's shared_preferences plugin reads; commit writes it
        // at once, before the broadcast is sent.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.gv_autoconnect", autostart).commit();
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));   // to the manifest's receivers
        // Runs the work the receiver posted, so the engine exists, or is surely absent, before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsOneBackgroundEngineWithThePlugin() {
        boot(true, Intent.ACTION_BOOT_COMPLETED);
        FlutterEngine engine = BootReceiver.engine;
        DartExecutor.DartEntrypoint entry = engine.getDartExecutor().getExecutedEntrypoint();
        assertEquals("bootEntry", entry.dartEntrypointFunctionName);
        assertEquals("flutter_assets", entry.pathToBundle);
        assertNotNull(engine.getPlugins().get(V2rayBoxPlugin.class));
        // The plugin answers on the engine that has no activity (and so no consent dialog: false).
        DartSide.MethodReply consent = engine.getDartExecutor().getDartSide()
                .invokeMethod("v2ray_box", "checkVpnPermission", null);
        // The reply only completes once the main looper has run the plugin's handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success(false)", consent.toString());

        // A second boot action reuses the running engine rather than starting another one.
        boot(true, Intent.ACTION_MY_PACKAGE_REPLACED);
        assertSame(engine, BootReceiver.engine);
    }

    @Test
    public void noEngineWithoutSettingConsentOrBootAction() {
        // The setting is off, so there is no engine.
        boot(false, Intent.ACTION_BOOT_COMPLETED);
        assertNull(BootReceiver.engine);
        // This action is not a boot action.
        boot(true, Intent.ACTION_SCREEN_ON);
        assertNull(BootReceiver.engine);
        // A non-null prepare result means consent is still needed, so even a boot action starts
        // nothing.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        boot(true, "android.intent.action.QUICKBOOT_POWERON");
        assertNull(BootReceiver.engine);
    }
}
