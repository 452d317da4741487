/*
 * Drives WatchdogReceiver the way the system would: a tick or network-change broadcast goes to the
 * app's own package, and the main looper is drained so the receiver has finished before any
 * assert. The receiver keeps its state in static fields (engine, lastNetChangeMs, active) that
 * outlive a single test, so setUp resets them and tearDown destroys whatever engine is left. Two
 * stored switches and the VPN consent result decide whether a tick starts a headless Flutter
 * engine at the watchdog entry point. The tests check that engine, the re-armed alarm and the
 * debounce of network changes.
 */
package com.ixronex.ixronex_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

/** Tunnel watchdog receiver (job 3). */
@RunWith(RobolectricTestRunner.class)
public class WatchdogReceiverTest {
    private static final String TICK = "com.ixronex.ixronex_app.WATCHDOG_TICK";
    private static final String NET_CHANGED = "com.ixronex.ixronex_app.NET_CHANGED";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // All three fields are static and every test runs in the same process, so a test would
        // otherwise see the engine and timestamp left by the one before it.
        WatchdogReceiver.engine = null;
        WatchdogReceiver.lastNetChangeMs = 0;
        WatchdogReceiver.active = false;
        // VpnService.prepare returns null once consent is granted, so a null result is the
        // consented starting state.
        ShadowVpnService.setPrepareResult(null);
        // Both switches start on, so a tick runs fully unless a test turns one off.
        settings(true, true);
    }

    @After
    public void tearDown() {
        // The engine is created by the receiver, not the test, so it is destroyed here or it would
        // stay alive into the next test.
        if (WatchdogReceiver.engine != null) WatchdogReceiver.engine.destroy();
        WatchdogReceiver.engine = null;
    }

    private void settings(boolean watchdog, boolean keepalive) {
        // The Dart shared_preferences plugin stores its keys in this file with a "flutter."
        // prefix. commit() is synchronous, so the values are in place before the next broadcast
        // reads them.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.gv_watchdog_active", watchdog)
                .putBoolean("flutter.gv_keepalive", keepalive).commit();
    }

    private void receive(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));   // to the manifest's receivers
        // Runs onReceive and anything it posted to the main thread, so the state asserted below is
        // final.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tickRunsWatchdogEntryWithDeviceChannelAndReArms() throws Exception {
        receive(TICK);
        FlutterEngine first = WatchdogReceiver.engine;
        assertEquals("watchdogEntry",
                first.getDartExecutor().getExecutedEntrypoint().dartEntrypointFunctionName);
        // Calls the device method channel as Dart code in that engine would, which shows the
        // receiver registered the channel on the new engine.
        DartSide.MethodReply version = first.getDartExecutor().getDartSide()
                .invokeMethod("ixronex/device", "appVersionCode", null);
        assertEquals("success(1)", version.toString());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A non-null next alarm shows the tick scheduled the following tick.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(WatchdogReceiver.active);

        // The network watch's PendingIntent (registered with the alarm) brings a net change.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // The clock was moved 30 s past the reset timestamp of 0, which is more than the 25-second
        // window, so this change is accepted rather than dropped.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).getNetworkCallbackPendingIntents().iterator().next().send();
        shadowOf(Looper.getMainLooper()).idle();
        // A detached Dart side on the first engine shows the accepted change tore it down and
        // started a replacement.
        assertTrue(first.getDartExecutor().getDartSide().isDetached());
        // The accepted change stores the current elapsed-realtime clock, and the debounce window
        // is measured from this value.
        assertEquals(SystemClock.elapsedRealtime(), WatchdogReceiver.lastNetChangeMs);
        assertEquals("watchdogEntry",
                WatchdogReceiver.engine.getDartExecutor().getExecutedEntrypoint().dartEntrypointFunctionName);
    }

    @Test
    public void netChangesWithin25SecondsAreDropped() {
        // Starting 30 s after the reset timestamp of 0 puts the first change outside the window,
        // so it starts an engine.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        receive(NET_CHANGED);
        FlutterEngine first = WatchdogReceiver.engine;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Only 10 s after the accepted change, which is inside 25 s, so it is dropped and the
        // engine is the same object.
        receive(NET_CHANGED);
        assertSame(first, WatchdogReceiver.engine);
        // This change comes 30 s after the accepted one but only 20 s after the dropped one. It is
        // accepted, which shows a dropped change does not move lastNetChangeMs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        receive(NET_CHANGED);
        assertTrue(first.getDartExecutor().getDartSide().isDetached());
    }

    @Test
    public void offSettingsAndMissingConsentStartNoEngine() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // With the watchdog switch off, a tick starts nothing and does not re-arm the alarm.
        settings(false, true);
        receive(TICK);
        assertNull(WatchdogReceiver.engine);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // With keepalive off, no engine starts, but the watchdog is still on, so the alarm is
        // armed again.
        settings(true, false);
        receive(TICK);
        assertNull(WatchdogReceiver.engine);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        settings(true, true);
        // A non-null prepare intent means VPN consent is missing, so no engine starts even with
        // both switches on.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        receive(TICK);
        assertNull(WatchdogReceiver.engine);
    }
}
