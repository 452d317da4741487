/*
 * Tests the pigeon-based WebView host API and nearby plugin code, sending messages as the Dart
 * side would. Each message is sent on a channel name with the webview_flutter_android pigeon
 * prefix. The reply is captured through an AtomicReference, so a helper gets a value only when the
 * handler answers before returning. Objects known to both sides live in a registry keyed by Dart's
 * numeric identifiers and are named in messages by DartSide.Instance. A reply is a list: [result]
 * on success, [code, message, details] on error.
 */
package webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Looper;
import android.webkit.WebView;

import androidx.datastore.preferences.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.platform.ContextHolder;
import app.platform.DisplayChangeListener;
import app.platform.DisplayWatcher;
import app.platform.JsMessageChannel;
import app.platform.ListenerApi;
import app.platform.NativeCallHandler;
import app.vpn.ServiceTask;
import app.vpn.UnderlyingNetworkCallback;
import app.vpn.bridge.BridgeUtils;
import dev.fluttercommunity.plus.share.Share;
import font.compat.SystemFontResolver;
import fonts.FontRequest;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.plugins.urllauncher.WebViewActivity;
import webview.compat.WebViewSupportChecker;

@RunWith(RobolectricTestRunner.class)
public class WebViewApiTest {
    private static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.";

    /**
     * Calls a handler directly with the arguments as a list and returns its reply list. The result
     * is null if the handler has not replied by the time onMessage returns.
     */
    private static List<?> call(ApiHandler handler, Object... args) {
        AtomicReference<Object> reply = new AtomicReference<>();
        handler.onMessage(Arrays.asList(args), reply::set);
        return (List<?>) reply.get();
    }

    /** A pigeon message from the Dart side; instances that both sides know travel as DartSide.Instance. */
    private static List<?> send(DartSide dart, String name, Object... args) {
        AtomicReference<Object> reply = new AtomicReference<>();
        // Same as call, but the message goes through the engine's Dart side, so the handlers
        // registered on the executor route it by channel name.
        dart.send(PREFIX + name, Arrays.asList(args), reply::set);
        return (List<?>) reply.get();
    }

    @Test
    public void registeredPluginsServeTheWebViewApiAndTheNetworkStream() {
        Context context = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(context);
        // Registers all plugins, including the WebView API and the connectivity event channel used
        // below.
        GeneratedPluginRegistrant.registerWith(engine);
        DartSide dart = engine.getDartExecutor().getDartSide();
        // Identifier 7 is free, so the constructor replies [null].
        assertEquals(Collections.singletonList(null), send(dart, "WebView.pigeon_defaultConstructor", 7L));
        // The same identifier twice is refused and the error comes back as [code, message, details].
        assertEquals("IllegalArgumentException", send(dart, "WebView.pigeon_defaultConstructor", 7L).get(0));

        // Listening on the connectivity stream makes the plugin register a network callback. The
        // loop finds it by its UnderlyingNetworkCallback type among all registered callbacks.
        DartSide.EventLog events = dart.listen("dev.fluttercommunity.plus/connectivity_status", null);
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback callback = null;
        for (ConnectivityManager.NetworkCallback registered : shadowOf(manager).getNetworkCallbacks()) {
            if (registered instanceof UnderlyingNetworkCallback) callback = registered;
        }
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // A Wi-Fi capability change is reported to the callback. The event is posted to the main
        // looper, so it appears only after idle.
        callback.onCapabilitiesChanged(manager.getActiveNetwork(), capabilities);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("wifi"), events.snapshot().get(0).value);
        dart.cancel("dev.fluttercommunity.plus/connectivity_status", null);
        // Cancelling the stream unregisters that same callback.
        assertFalse(shadowOf(manager).getNetworkCallbacks().contains(callback));
    }

    @Test
    public void webViewCookieAndJavaScriptChannelCallsFromTheDartSide() {
        Context context = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(context);
        ListenerApi registry = new ListenerApi();
        // Only the WebView and cookie manager handlers are set up on this engine. Instances they
        // create go into the shared registry, so the test can fetch them by identifier.
        DisplayWatcher api = new DisplayWatcher(new ContextHolder(engine.getDartExecutor(), context, registry), 0);
        BridgeUtils.setUpWebView(engine.getDartExecutor(), api);
        BridgeUtils.setUpCookieManager(engine.getDartExecutor(), api);
        DartSide dart = engine.getDartExecutor().getDartSide();

        send(dart, "WebView.pigeon_defaultConstructor", 1L);
        // The constructor registered the new WebView under Dart's identifier 1.
        WebView webView = (WebView) registry.instanceAt(1L);
        // loadUrl takes the instance, the URL and a header map, here empty, and replies [null].
        assertEquals(Collections.singletonList(null), send(dart, "WebView.loadUrl", new DartSide.Instance(1), "https://example.com/", Collections.emptyMap()));
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Collections.singletonList("https://example.com/"), send(dart, "WebView.getUrl", new DartSide.Instance(1)));

        // The cookie manager singleton is registered under identifier 2.
        send(dart, "CookieManager.instance", 2L);
        send(dart, "CookieManager.setCookie", new DartSide.Instance(2), "https://example.com/", "k=v");
        assertEquals(Collections.singletonList("k=v"), send(dart, "CookieManager.getCookies", new DartSide.Instance(2), "https://example.com/"));

        // A page's postMessage on a JavaScript channel reaches Dart as [channel, message].
        JsMessageChannel channel = new JsMessageChannel("bridge", api);
        // The channel is registered under identifier 3 by the test, so Dart can name it when
        // adding it to the WebView.
        registry.register(channel, 3L);
        send(dart, "WebView.addJavaScriptChannel", new DartSide.Instance(1), new DartSide.Instance(3));
        List<Object> received = new ArrayList<>();
        // Records each message's channel name and payload, then replies [null] so the sending side
        // gets a reply.
        dart.setPlatformListener(new DartSide.PlatformListener() {
            @Override
            public void onMethodCall(String name, MethodCall call, MethodChannel.Result result) {}

            @Override
            public void onMessage(String name, Object message, BasicMessageChannel.Reply<Object> reply) {
                received.add(name);
                received.add(message);
                reply.reply(Collections.singletonList(null));
            }
        });
        ((JsMessageChannel) shadowOf(webView).getJavascriptInterface("bridge")).postMessage("hi");
        shadowOf(Looper.getMainLooper()).idle();
        // The payload is [channel instance, message text], sent on the
        // JavaScriptChannel.postMessage channel.
        assertEquals(Arrays.asList(PREFIX + "JavaScriptChannel.postMessage", Arrays.asList(channel, "hi")), received);

        // The display-listener constructor registers a listener under Dart's identifier.
        AtomicReference<Object> made = new AtomicReference<>();
        // With the argument list [4L], this handler builds a DisplayChangeListener and registers
        // it under identifier 4.
        new NativeCallHandler(0, api).onMessage(Collections.singletonList(4L), made::set);
        assertEquals(Collections.singletonList(null), made.get());
        assertTrue(registry.instanceAt(4L) instanceof DisplayChangeListener);
        assertNotNull(api.watchDisplays());

        ChromeClient client = new ChromeClient();
        // After this call with true, the client's onJsAlert return value is true and its
        // onJsPrompt return value stays false, as the asserts show.
        call(new ChromeClientHandler(api, 3), client, true);
        assertTrue(client.returnValueForOnJsAlert);
        assertFalse(client.returnValueForOnJsPrompt);
        // This handler sets the given client as the WebView's chrome client.
        call(new WebViewHandler(api, 3), webView, client);
        assertEquals(client, shadowOf(webView).getWebChromeClient());
        // A String given where a WebView is expected is caught and returned as an error reply
        // coded ClassCastException.
        assertEquals("ClassCastException", call(new WebViewHandler(api, 8), "not a web view", "u", null).get(0));

        // SslNameHandler picks one part of the issued-to name: 0 gives the common name "leaf" and
        // 2 the organisation "Org".
        SslCertificate certificate = new SslCertificate("CN=leaf,O=Org,OU=Unit", "CN=ca", (java.util.Date) null, null);
        assertEquals(Collections.singletonList("leaf"), call(new SslNameHandler(api, 0), certificate.getIssuedTo()));
        assertEquals(Collections.singletonList("Org"), call(new SslNameHandler(api, 2), certificate.getIssuedTo()));
    }

    @Test
    public void pigeonNewInstanceRepliesReachTheCallback() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        // A channel in the native-to-Dart direction, where NativeCallHandler wraps the Responder
        // that gets each outcome.
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(engine.getDartExecutor(),
                PREFIX + "WebViewClient.pigeon_newInstance", io.flutter.plugin.common.StandardMessageCodec.INSTANCE);
        List<Object> outcomes = new ArrayList<>();
        // Records the code of a ChannelError reply, or the plain value otherwise.
        app.platform.Responder callback = envelope -> outcomes.add(envelope.value instanceof values.ErrorPayload
                ? ((app.platform.ChannelError) ((values.ErrorPayload) envelope.value).exception).code : envelope.value);
        // No Dart side listening: the channel cannot be reached.
        channel.send(Collections.singletonList(1L), new NativeCallHandler(0, callback));
        engine.getDartExecutor().getDartSide().setPlatformListener(new DartSide.PlatformListener() {
            @Override
            public void onMethodCall(String name, MethodCall call, MethodChannel.Result result) {}

            @Override
            public void onMessage(String name, Object message, BasicMessageChannel.Reply<Object> reply) {
                reply.reply(((List<?>) message).get(0).equals(2L) ? Collections.emptyList() : Arrays.asList("bad", "no", null));
            }
        });
        // Dart replies with an empty list for identifier 2, which the callback receives as kotlin
        // Unit.
        channel.send(Collections.singletonList(2L), new NativeCallHandler(0, callback));
        // For identifier 3, Dart replies with a three-element error list, and its first element
        // "bad" becomes the error code.
        channel.send(Collections.singletonList(3L), new NativeCallHandler(0, callback));
        // The first send had no listener, so it ended with "channel-error". Outcomes are in send
        // order.
        assertEquals(Arrays.asList("channel-error", kotlin.Unit.INSTANCE, "bad"), outcomes);
    }

    @Test
    public void featureChecksFollowTheProviderAndRejectUnknownNames() {
        // No WebView provider with the support-library glue here: nothing is supported.
        assertFalse(BridgeUtils.isFeatureSupported("MULTI_PROCESS"));
        // The checker is given the same name twice, and it also reports false without a provider.
        assertFalse(new WebViewSupportChecker(2, "PROFILE_CHECK", "PROFILE_CHECK").isFeatureSupported());
        try {
            // An unknown feature name throws instead of returning false.
            BridgeUtils.isFeatureSupported("NO_SUCH_FEATURE");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unknown feature NO_SUCH_FEATURE", e.getMessage());
        }
    }

    @Test
    public void fontsAndStaticHelpers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The temporary font file gets a name starting with ".font".
        File font = BridgeUtils.createTempFontFile(context);
        assertNotNull(font);
        assertTrue(font.getName().startsWith(".font"));
        // Copying three bytes reports success and leaves exactly three bytes in the file.
        assertTrue(BridgeUtils.copyStreamToFile(font, new ByteArrayInputStream(new byte[]{1, 2, 3})));
        assertEquals(3, Files.readAllBytes(font.toPath()).length);
        // The resolver gives null for this content font request.
        assertNull(new SystemFontResolver().resolveFont(new FontRequest(Uri.parse("content://fonts/x"), null)));

        byte[] bytes = {'a', '\n', '"', 0, (byte) 0xff};
        // Printable bytes are kept, while a newline, a double quote and a backslash are escaped
        // with a backslash. Other bytes become three-digit octal: 0 gives \000 and 0xff gives
        // \377.
        assertEquals("a\\n\\\"\\000\\377", BridgeUtils.escapeBytesString(ByteString.copyFrom(bytes)));
        String encoded = android.util.Base64.encodeToString(
                "{\"success\":true,\"data\":\"1.2\"}".getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
        // The input is base64 of a JSON object with success and data, and value() returns the data
        // string.
        assertEquals("1.2", BridgeUtils.parseBase64Response(encoded).value());
        // Blank input gives a response whose success is false.
        assertFalse(BridgeUtils.parseBase64Response(" ").success);
        // An integral number gives a Long, and a fractional one such as 2.5 gives null.
        assertEquals(Long.valueOf(5), BridgeUtils.getLongValue(new com.google.gson.JsonPrimitive(5)));
        assertNull(BridgeUtils.getLongValue(new com.google.gson.JsonPrimitive(2.5)));
        // setOf drops the repeated "b" and keeps first-seen order.
        assertEquals(Arrays.asList("b", "a"), new java.util.ArrayList<>(BridgeUtils.setOf("b", "a", "b")));

        // invoke returns the share provider authority, which is the package name plus
        // ".flutter.share_provider".
        assertEquals(context.getPackageName() + ".flutter.share_provider", new ServiceTask(3, new Share(context, null)).invoke());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The activity closes itself when it receives the ACTION_CLOSE broadcast, which is handled
        // on the main looper.
        context.sendBroadcast(new Intent(WebViewActivity.ACTION_CLOSE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
