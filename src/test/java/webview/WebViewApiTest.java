package webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.webkit.WebView;

import androidx.datastore.preferences.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.platform.ContextHolder;
import app.platform.DisplayWatcher;
import app.platform.ListenerApi;
import app.vpn.bridge.BridgeUtils;
import font.compat.SystemFontResolver;
import fonts.FontRequest;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.BasicMessageChannel;
import webview.compat.WebViewSupportChecker;

@RunWith(RobolectricTestRunner.class)
public class WebViewApiTest {
    private static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.";

    private static List<?> call(ApiHandler handler, Object... args) {
        AtomicReference<Object> reply = new AtomicReference<>();
        handler.onMessage(Arrays.asList(args), reply::set);
        return (List<?>) reply.get();
    }

    private static DisplayWatcher api(Context context, ListenerApi registry) {
        return new DisplayWatcher(new ContextHolder(null, context, registry), 0);
    }

    @Test
    public void pluginRegistersTheApiChannelsAndTheirHandlersAct() {
        Context context = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(context);
        engine.getPlugins().add(new WebViewPlugin());
        DartSide dart = DartSide.of(engine.getDartExecutor());
        AtomicReference<Object> reply = new AtomicReference<>();
        dart.send(PREFIX + "WebView.pigeon_defaultConstructor", Collections.singletonList(7L), reply::set);
        assertEquals(Collections.singletonList(null), reply.get());
        // The same identifier twice is refused and the error comes back as [code, message, details].
        dart.send(PREFIX + "WebView.pigeon_defaultConstructor", Collections.singletonList(7L), reply::set);
        assertEquals("IllegalArgumentException", ((List<?>) reply.get()).get(0));

        WebView webView = new WebView(context);
        DisplayWatcher api = api(context, new ListenerApi());
        call(new WebViewHandler(api, 8), webView, "https://example.com/", Collections.emptyMap());
        assertEquals("https://example.com/", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertEquals(Collections.singletonList("https://example.com/"), call(new WebViewHandler(api, 10), webView));
        ChromeClient client = new ChromeClient();
        call(new ChromeClientHandler(api, 3), client, true);
        assertTrue(client.returnValueForOnJsAlert);
        assertFalse(client.returnValueForOnJsPrompt);
        call(new WebViewHandler(api, 3), webView, client);
        assertEquals(client, Shadows.shadowOf(webView).getWebChromeClient());
        assertEquals("ClassCastException", call(new WebViewHandler(api, 8), "not a web view", "u", null).get(0));

        SslCertificate certificate = new SslCertificate("CN=leaf,O=Org,OU=Unit", "CN=ca", (java.util.Date) null, null);
        assertEquals(Collections.singletonList("leaf"), call(new SslNameHandler(api, 0), certificate.getIssuedTo()));
        assertEquals(Collections.singletonList("Org"), call(new SslNameHandler(api, 2), certificate.getIssuedTo()));
    }

    @Test
    public void featureChecksFollowTheProviderAndRejectUnknownNames() {
        // No WebView provider with the support-library glue here: nothing is supported.
        assertFalse(BridgeUtils.isFeatureSupported("MULTI_PROCESS"));
        assertFalse(new WebViewSupportChecker(2, "PROFILE_CHECK", "PROFILE_CHECK").isFeatureSupported());
        try {
            BridgeUtils.isFeatureSupported("NO_SUCH_FEATURE");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unknown feature NO_SUCH_FEATURE", e.getMessage());
        }
    }

    @Test
    public void fontsAndStaticHelpers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File font = BridgeUtils.createTempFontFile(context);
        assertNotNull(font);
        assertTrue(font.getName().startsWith(".font"));
        assertTrue(BridgeUtils.copyStreamToFile(font, new ByteArrayInputStream(new byte[]{1, 2, 3})));
        assertEquals(3, Files.readAllBytes(font.toPath()).length);
        assertNull(new SystemFontResolver().resolveFont(new FontRequest(Uri.parse("content://fonts/x"), null)));

        byte[] bytes = {'a', '\n', '"', 0, (byte) 0xff};
        assertEquals("a\\n\\\"\\000\\377", BridgeUtils.escapeBytesString(ByteString.copyFrom(bytes)));
        String encoded = android.util.Base64.encodeToString(
                "{\"success\":true,\"data\":\"1.2\"}".getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
        assertEquals("1.2", BridgeUtils.parseBase64Response(encoded).value());
        assertFalse(BridgeUtils.parseBase64Response(" ").present);
        assertEquals(Long.valueOf(5), BridgeUtils.getLongValue(new com.google.gson.JsonPrimitive(5)));
        assertNull(BridgeUtils.getLongValue(new com.google.gson.JsonPrimitive(2.5)));
        assertEquals(Arrays.asList("b", "a"), new java.util.ArrayList<>(BridgeUtils.setOf("b", "a", "b")));
    }
}
