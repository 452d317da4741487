package com.ixronex.ixronex_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void deviceChannelAnswersAppVersionCode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide.MethodReply reply = activity.getFlutterEngine().getDartExecutor().getDartSide()
                .invokeMethod("ixronex/device", "appVersionCode", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success", reply.kind);
        assertEquals(1, ((Number) reply.value).intValue());
    }
}
