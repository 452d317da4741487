/*
 * Drives MainActivity's "ixronex/device" method channel the way Dart would and checks each reply:
 * device and power state, the battery-exemption request with its fallback to the settings list,
 * the installed-app list and scaled app icons. Shadows of the power manager, settings, package
 * manager and activity starts set up each case beforehand.
 */
package com.ixronex.ixronex_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import io.flutter.embedding.engine.dart.DartSide;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ixronex/device channel on MainActivity's engine: device state, battery exemption, apps and icons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup runs the full create, start and resume lifecycle, so the Flutter engine is
        // attached before any call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Every call here must end in success; a null value still counts as success, and any error
     * reply fails the test.
     */
    private Object call(String method, Object arguments) {
        DartSide.MethodReply reply = activity.getFlutterEngine().getDartExecutor().getDartSide()
                .invokeMethod("ixronex/device", method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success", reply.kind);
        return reply.value;
    }

    @Test
    public void deviceStateMethods() {
        // With power-save mode on in the shadow, the next two calls both expect true.
        shadowOf(activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertEquals(true, call("deviceIdle", null));
        assertEquals(true, call("isBatteryOptimized", null));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
        assertEquals("0123abcd", call("androidId", null));
        assertEquals(1, call("appVersionCode", null));
    }

    @Test
    public void requestIgnoreBatteryFallsBackToTheSettingsList() {
        // The first request starts the direct exemption intent for this package's package: URI and
        // reports true.
        assertEquals(true, call("requestIgnoreBattery", null));
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:com.ixronex.ixronex_app",
                request.getAction() + " " + request.getDataString());
        // From now on a start whose intent resolves to no activity throws, so the direct request
        // fails and, with no settings list either, the call reports false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, call("requestIgnoreBattery", null));
        Intent list = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        // Once the battery settings list resolves, the fallback starts it and the call reports
        // true again.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(list, settings);
        assertEquals(true, call("requestIgnoreBattery", null));
        assertEquals(list.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void installedAppsAndIcons() {
        AppConsole.install(activity, "org.example.zeta", "Zeta");
        AppConsole.install(activity, "org.example.alpha", "alpha");
        PackageInfo auto = new PackageInfo();    // Android Auto: installed, no launcher activity
        auto.packageName = "com.google.android.projection.gearhead";
        auto.applicationInfo = new ApplicationInfo();
        auto.applicationInfo.packageName = auto.packageName;
        auto.applicationInfo.nonLocalizedLabel = "Android Auto";
        shadowOf(activity.getPackageManager()).installPackage(auto);
        // The list is sorted by label without regard to case: alpha, Android Auto, Zeta
        // (case-sensitive order would put alpha last), and a package with no launcher activity is
        // still listed.
        assertEquals("[{packageName=org.example.alpha, name=alpha}, {packageName=" + auto.packageName
                + ", name=Android Auto}, {packageName=org.example.zeta, name=Zeta}]",
                String.valueOf(call("installedApps", null)));

        shadowOf(activity.getPackageManager()).setApplicationIcon("org.example.alpha", new BitmapDrawable(
                activity.getResources(), Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)));
        byte[] png = Base64.decode((String) call("appIcon", Map.of("packageName", "org.example.alpha")), 0);
        // A PNG's first four bytes are its signature, and the IHDR width and height sit at bytes
        // 16 and 20, so the 512x512 icon comes back scaled to 144x144.
        assertEquals("\u0089PNG 144x144", new String(png, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1)
                + " " + ByteBuffer.wrap(png).getInt(16) + "x" + ByteBuffer.wrap(png).getInt(20));
        // An unknown package and a call with no arguments both return success with null rather
        // than an error.
        assertNull(call("appIcon", Map.of("packageName", "no.such.app")));
        assertNull(call("appIcon", null));
    }
}
