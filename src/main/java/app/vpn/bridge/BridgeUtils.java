/*
 * Gathers static helpers for an Android app hosted in Flutter. They build, validate and write
 * proxy-core configs, register Flutter message channels for WebView bindings, and do assorted
 * JSON, byte, file and platform chores. Config work starts at getConfigDir and setUpWorkingDir,
 * which cache the config directory and a ready flag in VpnState, so later calls reuse whatever the
 * first call resolved. writeConfigAndGetPath uses ConfigFormat.detect to choose the sing-box or
 * the Xray route. In VPN mode the sing-box route also writes a bridge config to the same
 * active_config.json that the Xray route and writeJsonConfig use, so the last writer wins. The
 * setUp methods register one handler per channel, or clear every one of them when given a null
 * api.
 */
package app.vpn.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;

import androidx.datastore.preferences.protobuf.ByteString;
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import io.flutter.plugin.common.StandardMessageCodec;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.MapsKt;

import config.ConfigBuilder;
import config.ConfigFormat;
import app.core.CoreWorkDir;
import app.core.RuRouting;
import config.SingboxConfig;

import kotlin.coroutines.Continuation;

import app.xray.NativeLibLoader;
import app.xray.XrayResponse;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import io.flutter.embedding.engine.FlutterEngine;

import errors.ArgumentErrors;

import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;


import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;

import layout.StyleAttrs;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.BinaryMessenger;

import io.flutter.plugin.common.BasicMessageChannel;
import platform.ReceiverCompat;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Pair;
import kotlin.Unit;

import app.channel.AppSettings;

import state.VpnState;

import styleable.StyleableAttrs;

import com.google.gson.JsonParser;

import sync.Entry;
import sync.JsonMap;
import sync.RuleInput;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import webkit.Feature;
import webkit.FeatureRegistry;
import webkit.FeatureSubtype;

import webview.Checks;
import webview.ChromeClientHandler;
import webview.CookieHandler;
import app.platform.DisplayWatcher;
import webview.HttpAuthHandler;
import webview.SslNameHandler;
import webview.WebViewHandler;

public abstract class BridgeUtils {
    public static long timestamp;
    public static Method traceTagEnabledMethod;
    public static Method traceBeginMethod;
    public static Method traceEndMethod;

    /**
     * Both constructors leave all state untouched; the int argument of the second one is ignored,
     * so subclasses may call either.
     */
    public BridgeUtils() {}

    public BridgeUtils(int unused) {}

    /**
     * The abstract instance members are left to subclasses. None of the static helpers in this
     * class call them, so the helpers work without any instance.
     */
    public abstract BridgeUtils createChannel(String name, Function1 body);

    public abstract Object getInstance();

    public abstract Constructor getConstructorFor(Class clazz);

    public abstract Method getFieldAccessor(Class clazz, Field field);

    public abstract boolean isSupported(Class clazz);

    public abstract String[] getComponentNames(Class clazz);

    public abstract boolean acceptsRule(JsonMap map, RuleInput rule);

    public abstract boolean containsEntry(JsonMap map, Object key, Object value);

    public abstract boolean removeMatching(JsonMap map, Entry first, Entry second);

    public abstract void putNext(Entry entry, Entry next);

    public abstract void putThread(Entry entry, Thread thread);

    public abstract void attachChannel(BasicMessageChannel channel);

    public abstract String decodeUtf8(byte[] bytes, int index, int size) throws InvalidProtocolBufferException;

    public abstract int encodeUtf8(String in, byte[] out, int offset, int length);

    /**
     * Returns a normalized copy of a decoded JSON-like tree. Maps become LinkedHashMap with string
     * keys in their original order, lists become ArrayList, and integral doubles become Integer or
     * Long; any other value, such as a String or Boolean, passes through unchanged. Nulls vanish
     * at every depth, because each null result from the recursion is skipped rather than stored.
     * Example: {"a": 3.0, "b": null, "c": [null, 2.5]} becomes {"a": 3, "c": [2.5]}.
     */
    public static final Object normalizeJson(Object value) {
        if (value instanceof Map) {
            // Entries with a null key or a null value are dropped
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key = entry.getKey();
                // A null key drops the whole entry. Any other key is stored under its toString
                // text, so two keys with equal text collide and the later value overwrites the
                // earlier one at the first one's position.
                if (key != null) {
                    String keyText = key.toString();
                    if (keyText == null) {
                        continue;
                    }
                    Object normalized = normalizeJson(entry.getValue());
                    if (normalized == null) {
                        continue;
                    }
                    map.put(keyText, normalized);
                }
            }
            return map;
        }
        if (value instanceof List) {
            // Null elements are removed rather than kept as placeholders, so later elements shift
            // down: [1.0, null, 2.0] becomes [1, 2].
            Collection<Object> result = new ArrayList<>();
            for (Object element : (Iterable<?>) value) {
                Object normalized = normalizeJson(element);
                if (normalized != null) {
                    result.add(normalized);
                }
            }
            return result;
        }
        if (value instanceof Double) {
            Double number = (Double) value;
            // NaN and both infinities fail this test, since Math.abs of them is never <=
            // Double.MAX_VALUE, so they come back as the original Double.
            if (Math.abs(number) <= Double.MAX_VALUE) {
                long longValue = number.longValue();
                // check if the double holds an integral value
                if (number == (double) longValue) {
                    // An integral value that fits in an int becomes an Integer, so 7.0 gives 7. A
                    // larger one such as 5.0E9 becomes the Long 5000000000. A fractional value
                    // like 2.5 fails the equality above and stays a Double.
                    if (Integer.MIN_VALUE <= longValue && longValue <= Integer.MAX_VALUE) {
                        return (int) longValue;
                    }
                    value = longValue;
                }
            }
        }
        return value;
    }

    public abstract void reportException(Throwable error);

    /**
     * Compares the leading bytes of bytes with prefix. A null prefix, or one longer than bytes,
     * gives false, and an empty prefix gives true; a null bytes array with a non-null prefix
     * throws NullPointerException. Example: bytes {1, 2, 3} with prefix {1, 2} gives true, and
     * with prefix {2} gives false.
     */
    public static boolean startsWith(byte[] bytes, byte[] prefix) {
        if (prefix == null || bytes.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (bytes[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Registers a runtime broadcast receiver with its export rule made explicit. receiverFlags
     * must carry exactly one of RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED. On API 26 and above
     * the whole flags value, other bits included, is forwarded to the version-specific call.
     */
    public static void registerReceiverCompat(
            ContextWrapper context,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int receiverFlags
    ) {
        final boolean isExported = (receiverFlags & Context.RECEIVER_EXPORTED) != 0;
        final boolean isNotExported = (receiverFlags & Context.RECEIVER_NOT_EXPORTED) != 0;

        // With neither flag set, Checks.fail is called and the method returns without registering
        // anything.
        if (!isExported && !isNotExported) {
            Checks.fail("One of either RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED is required");
            return;
        }

        // With both flags set, Checks.fail is called and the method again returns without
        // registering.
        if (isExported && isNotExported) {
            Checks.fail("Cannot specify both RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED");
            return;
        }

        // API 33 and newer go through registerApi33, and API 26 to 32 through registerLegacy; both
        // receive the full flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerApi33(context, receiver, filter, receiverFlags);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReceiverCompat.registerLegacy(context, receiver, filter, receiverFlags);
        } else {
            // Below API 26 the call takes no flags. A non-exported receiver is instead guarded by
            // a package-specific permission that any sender must hold, while an exported one is
            // registered with no permission.
            if (isNotExported) {
                String permission = getReceiverPermission(context);
                context.registerReceiver(receiver, filter, permission, null);
            } else {
                context.registerReceiver(receiver, filter, null, null);
            }
        }
    }

    /**
     * Builds the permission name from the application package, so "com.example.app" gives
     * "com.example.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", and checks that this process
     * holds it. On API 29 and above it falls back to the same suffix on the op package name when
     * the first is not granted. If neither is granted it throws RuntimeException, and the message
     * names the last name tried.
     */
    public static String getReceiverPermission(ContextWrapper context) {
        String permission =
                context.getApplicationContext().getPackageName()
                        + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

        if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permission = context.getOpPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
                if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                        == PackageManager.PERMISSION_GRANTED) {
                    // We were able to resolve a package specific permission
                    return permission;
                }
            }
            throw new RuntimeException("Permission " + permission + " is required by your "
                    + "application to receive broadcasts, please add it to your manifest");
        }

        return permission;
    }

    /**
     * Finds GeneratedPluginRegistrant.registerWith by reflection and invokes it statically with
     * the engine. Any Exception, whether the method is missing or registration itself throws, is
     * logged under GeneratedPluginsRegister instead of propagating, so startup continues without
     * plugins.
     */
    public static void registerGeneratedPlugins(FlutterEngine engine) {
        try {
            Method method = GeneratedPluginRegistrant.class.getDeclaredMethod("registerWith", FlutterEngine.class);
            method.invoke(null, engine);
        } catch (Exception e) {
            Log.e(
                    "GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine ("
                            + engine
                            + ") but could not find or invoke the GeneratedPluginRegistrant.");
            Log.e("GeneratedPluginsRegister", "Received exception while registering", e);
        }
    }

    /**
     * Builds the config without writing it. Returns an empty string when it is valid, otherwise the
     * error message.
     */
    public static String validateConfig(Context context, String configJsonOrLink, String protocol) {
        // Validation is a full build whose output is thrown away. On the Xray route it therefore
        // has a real build's side effects: setUpWorkingDir runs and installRuGeoFiles is called.
        // That route always builds with proxyMode false, whatever mode is saved.
        try {
            if (ConfigFormat.detect(protocol, configJsonOrLink).equals("singbox")) {
                SingboxConfig.generate(configJsonOrLink, false);
            } else {
                buildConfig(context, configJsonOrLink, false);
            }
            return "";
        } catch (Exception e) {
            Log.w("V2Ray/BoxService", "Config validation failed: " + e.getMessage(), e);
            String message = e.getMessage();
            return message == null ? "invalid config" : message;
        }
    }

    /**
     * Returns an insertion-ordered set of the arguments. No arguments give an empty set, and one
     * gives Collections.singleton, which rejects changes. More give a LinkedHashSet presized with
     * mapCapacity so it holds them all without rehashing. Repeats collapse onto their first
     * position, so setOf("a", "b", "a") gives [a, b].
     */
    public static Set setOf(Object... elements) {
        if (elements.length == 0) {
            return SetsKt.emptySet();
        }
        if (elements.length == 1) {
            return Collections.singleton(elements[0]);
        }
        LinkedHashSet<Object> set = new LinkedHashSet<>(MapsKt.mapCapacity(elements.length));
        for (int i = 0; i < elements.length; i++) {
            set.add(elements[i]);
        }
        return set;
    }

    /**
     * Returns an immutable one-element list, and the element may be null. The TUN bridge config
     * below uses it to wrap single maps.
     */
    public static List singletonList(Object element) {
        List<Object> list = Collections.singletonList(element);
        list.getClass();
        return list;
    }

    /**
     * Starts block as a coroutine with the given receiver and completion.
     * createCoroutineUnintercepted builds it without starting it, intercepted wraps it with the
     * dispatcher from completion's context, and resumeCancellableWith(Unit) starts it, either
     * inline or through that dispatcher. If any step throws, completion is resumed with the
     * failure and the throwable is also rethrown, so both sides see it.
     */
    public static void runCoroutine(Object receiver, Continuation completion, Function2 block) {
        try {
            Continuation c = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(c, Unit.INSTANCE);
        } catch (Throwable e) {
            completion.resumeWith(ResultKt.createFailure(e));
            throw e;
        }
    }

    /**
     * A failed Kotlin Result is held as a Result.Failure box around its exception. This unwraps
     * that exception and throws it, checked or not, through sneakyThrow; any other value, null
     * included, is left alone.
     */
    public static final void throwIfFailure(Object result) {
        if (result instanceof Result.Failure) {
            throw sneakyThrow(((Result.Failure) result).exception);
        }
    }

    public static void setUpHttpAuthHandler(BinaryMessenger messenger, final DisplayWatcher api) {
        // With a null api every channel below gets a null handler, which unregisters it, so the
        // same call serves setup and teardown. The codec comes from the host when there is one;
        // otherwise a new StandardMessageCodec is used.
        MessageCodec codec = api != null && api.host != null ? api.host.getCodec() : new StandardMessageCodec();

        // Each channel gets its own HttpAuthHandler built with a different integer, 0 to 2 here.
        // That integer is the only constructor argument that differs between them, so it must stay
        // paired with its channel name when channels are added or reordered.
        BasicMessageChannel channel =
                new BasicMessageChannel(
                        messenger, "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.useHttpAuthUsernamePassword", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new HttpAuthHandler(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        channel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.cancel", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new HttpAuthHandler(api, 1));
        } else {
            channel.setMessageHandler(null);
        }
        channel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.proceed", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new HttpAuthHandler(api, 2));
        } else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Follows the same pattern as setUpHttpAuthHandler for six WebChromeClient channels. They get
     * ChromeClientHandler integers 0 to 5 in registration order, and a null api clears all six.
     */
    public static void setUpWebChromeClient(BinaryMessenger messenger, final DisplayWatcher api) {
        MessageCodec codec = api != null && api.host != null ? api.host.getCodec() : new StandardMessageCodec();

        BasicMessageChannel channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.pigeon_defaultConstructor",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new ChromeClientHandler(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnShowFileChooser",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new ChromeClientHandler(api, 1));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnConsoleMessage",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new ChromeClientHandler(api, 2));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsAlert",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new ChromeClientHandler(api, 3));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsConfirm",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new ChromeClientHandler(api, 4));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsPrompt",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new ChromeClientHandler(api, 5));
        } else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Registers 23 WebView channels in the same pattern, using each WebViewHandler integer from 0
     * to 22 exactly once. Here the integers do not follow registration order: settings takes 2,
     * setDownloadListener near the end takes 1, and goForward takes 11 although goBack takes 14. A
     * new channel needs an unused value, because copying a neighbour's number would give two
     * channels identically built handlers.
     */
    public static void setUpWebView(BinaryMessenger messenger, final DisplayWatcher api) {
        MessageCodec codec = api != null && api.host != null ? api.host.getCodec() : new StandardMessageCodec();

        BasicMessageChannel channel =
                new BasicMessageChannel(
                        messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.settings", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 2));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadData", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 6));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadDataWithBaseUrl", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 7));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.loadUrl", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 8));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.postUrl", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 9));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getUrl", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 10));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoBack", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 12));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.canGoForward", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 13));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goBack", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 14));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.goForward", codec, null);
        // goForward is registered after goBack but gets 11, the value skipped between getUrl and
        // canGoBack; 15 is already taken by reload.
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 11));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.reload", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 15));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.clearCache", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 16));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.evaluateJavascript", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 17));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.getTitle", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 18));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebView.setWebContentsDebuggingEnabled",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 19));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebViewClient", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 20));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebView.addJavaScriptChannel",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 21));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebView.removeJavaScriptChannel",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 22));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setDownloadListener", codec, null);
        // This channel and the three after it take the low values 1, 3, 4 and 5 that were skipped
        // earlier.
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 1));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.setWebChromeClient", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 3));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebView.setBackgroundColor",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 4));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebView.destroy", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new WebViewHandler(api, 5));
        } else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Registers five CookieManager channels with CookieHandler integers 0 to 4 in registration
     * order; a null api clears all five.
     */
    public static void setUpCookieManager(BinaryMessenger messenger, final DisplayWatcher api) {
        MessageCodec codec = api != null && api.host != null ? api.host.getCodec() : new StandardMessageCodec();

        BasicMessageChannel channel =
                new BasicMessageChannel(
                        messenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.instance", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new CookieHandler(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.setCookie", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new CookieHandler(api, 1));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.CookieManager.removeAllCookies",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new CookieHandler(api, 2));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.CookieManager.setAcceptThirdPartyCookies",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new CookieHandler(api, 3));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger, "dev.flutter.pigeon.webview_flutter_android.CookieManager.getCookies", codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new CookieHandler(api, 4));
        } else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Registers four SslCertificateDName channels with SslNameHandler integers 0 to 3 in
     * registration order; a null api clears all four.
     */
    public static void setUpSslCertificateDName(BinaryMessenger messenger, final DisplayWatcher api) {
        MessageCodec codec = api != null && api.host != null ? api.host.getCodec() : new StandardMessageCodec();

        BasicMessageChannel channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getCName",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new SslNameHandler(api, 0));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getDName",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new SslNameHandler(api, 1));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getOName",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new SslNameHandler(api, 2));
        } else {
            channel.setMessageHandler(null);
        }
        channel =
                new BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getUName",
                        codec, null);
        if (api != null) {
            channel.setMessageHandler(
                    new SslNameHandler(api, 3));
        } else {
            channel.setMessageHandler(null);
        }
    }

    /**
     * Returns the plain DisplayListener objects held by the process-wide display manager state,
     * read through hidden fields. On API 28 and newer it returns an empty list without any
     * reflection. A missing field or denied access is logged under DisplayListenerProxy and also
     * gives an empty list; other failures, such as a cast error, propagate to the caller.
     */
    public static ArrayList<DisplayManager.DisplayListener> getDisplayListeners(DisplayManager dm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new ArrayList<>();
        }
        try {
            // Get the global DisplayManager instance, which holds the actual listeners.
            Field globalField = DisplayManager.class.getDeclaredField("mGlobal");
            globalField.setAccessible(true);
            Object global = globalField.get(dm);

            Field listenersField = global.getClass().getDeclaredField("mDisplayListeners");
            listenersField.setAccessible(true);

            ArrayList<?> displayListeners = (ArrayList<?>) listenersField.get(global);
            ArrayList<DisplayManager.DisplayListener> listeners = new ArrayList<>();

            // Extract the inner DisplayListeners from the DisplayListenerDelegates.
            Field listenerField = null;
            for (Object delegate : displayListeners) {
                // mListener is resolved once, from the first delegate, and reused for the rest, so
                // every element must share that class. An empty listener list skips the lookup and
                // returns an empty result.
                if (listenerField == null) {
                    listenerField = delegate.getClass().getField("mListener");
                    listenerField.setAccessible(true);
                }
                DisplayManager.DisplayListener listener = (DisplayManager.DisplayListener) listenerField.get(delegate);
                listeners.add(listener);
            }
            return listeners;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w("DisplayListenerProxy", "Could not extract WebView's display listeners. " + e);
            return new ArrayList<>();
        }
    }

    /**
     * Decodes a Base64 payload as UTF-8 JSON and maps its success, data and error members into an
     * XrayResponse; a missing success reads as false, and missing data or error as null. Blank
     * input gives (false, null, "empty response"). Bad Base64, text that is not a JSON object, or
     * a member of the wrong shape all land in the catch and give (false, null, message), with
     * "decode failed" when there is no message. Example: a payload decoding to
     * {"success":true,"data":[1]} gives (true, [1], null).
     */
    public static final XrayResponse parseBase64Response(String encoded) {
        if (StringsKt.isBlank(encoded)) {
            return new XrayResponse(false, null, "empty response");
        }
        try {
            byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);

            String jsonString = new String(decoded, Charsets.UTF_8);

            JsonObject obj = JsonParser.parseString(jsonString).getAsJsonObject();

            JsonElement successVal = obj.get("success");
            // An explicit JSON null differs from a missing member: JsonNull's getAsBoolean and
            // getAsString throw, so {"success": null} or {"error": null} ends in the catch.
            boolean success = successVal != null ? successVal.getAsBoolean() : false;

            JsonElement data = obj.get("data");

            JsonElement errorVal = obj.get("error");
            String error = (errorVal != null) ? errorVal.getAsString() : null;

            return new XrayResponse(success, data, error);
        } catch (Exception e) {
            String msg = e.getMessage();
            return new XrayResponse(false, null, msg != null ? msg : "decode failed");
        }
    }

    /**
     * Returns the element as a Long only when it is a JSON number with no non-zero fraction that
     * fits in a long; otherwise it returns null. longValueExact throws ArithmeticException for 4.5
     * or 1e20, and that is caught into a Result.Failure and becomes null, while 4.0 gives 4. A
     * null element, a JSON string such as "42", an object or an array all fail the first test and
     * give null.
     */
    public static final Long getLongValue(JsonElement jsonValue) {
        Object value;
        try {
            if (!(jsonValue instanceof JsonPrimitive) || !jsonValue.getAsJsonPrimitive().isNumber()) {
                return null;
            }
            value = jsonValue.getAsJsonPrimitive().getAsBigDecimal().longValueExact();
        } catch (Throwable t) {
            value = ResultKt.createFailure(t);
        }
        return (Long) ((value instanceof Result.Failure) ? null : value);
    }

    /**
     * One file name is shared by the Xray route of writeConfigAndGetPath, its TUN bridge step and
     * writeJsonConfig, so each write replaces whatever another one left there.
     */
    private static final String ACTIVE_CONFIG_FILE = "active_config.json";

    /**
     * Sets the native working dir (the config dir) for the configs and the delay tests.
     */
    public static void setUpWorkingDir(Context context) {
        // The flag is set only after setWorkingDir returns, so if that call throws, the flag stays
        // false and the next call retries. Once set, it stays in VpnState, and later context
        // arguments are ignored.
        if (!VpnState.workingDirReady) {
            File dir = getConfigDir(context);
            Log.d("V2Ray/BoxService", "working dir: " + dir.getPath());
            NativeLibLoader.setWorkingDir(context, dir.getPath());
            VpnState.workingDirReady = true;
        }
    }

    /**
     * Builds the Xray config for a config link, or returns null for an invalid/unsupported
     * config link.
     */
    public static String buildConfig(Context context, String configLink, boolean proxyMode) {
        // Runs before any parsing, so the native working dir is set even when the link turns out
        // to be invalid.
        setUpWorkingDir(context);

        // The install result is passed to ConfigBuilder.build as its third argument.
        boolean geoInstalled = RuRouting.installRuGeoFiles(context, getConfigDir(context));

        // NativeLibLoader.parseLink is tried first, and ConfigBuilder.parse only when it returns
        // null. When both return null, Checks.fail is called and null is returned.
        Map<String, Object> outbound = NativeLibLoader.parseLink(configLink);
        if (outbound == null) outbound = ConfigBuilder.parse(configLink);
        if (outbound == null) {
            Checks.fail("Invalid or unsupported config link");
            return null;
        }
        return ConfigBuilder.build(outbound, proxyMode, geoInstalled);
    }

    /**
     * Builds and writes the config to the working directory. Returns the file's absolute path.
     */
    public static String writeConfigAndGetPath(Context context, String configJsonOrLink, String engine) throws Exception {
        // The returned path is what the core should load. For sing-box that is
        // singbox_config.json, and in VPN mode an Xray TUN bridge config is also written to
        // active_config.json. For any other format the built Xray config itself goes to
        // active_config.json.
        File configDir = getConfigDir(context);
        // Any mode string other than exactly "proxy" is treated as VPN mode.
        boolean proxyMode = AppSettings.getMode().equals("proxy");
        // Detect sing-box configs and generate sing-box format
        String configFormat = ConfigFormat.detect(engine, configJsonOrLink);
        if (configFormat.equals("singbox")) {
            List underlyingDns;
            // The whole DNS lookup sits in one try, so any exception leaves underlyingDns empty
            // and sing-box generation still goes ahead.
            try {
                Object systemService = context.getSystemService("connectivity");
                ConnectivityManager cm = systemService instanceof ConnectivityManager
                        ? (ConnectivityManager) systemService
                        : null;
                if (cm == null) {
                    underlyingDns = CollectionsKt.emptyList();
                } else {
                    Network[] allNetworks = cm.getAllNetworks();
                    // DNS servers of the non-VPN networks that have internet access
                    List<List<InetAddress>> nonVpnLinkDns = new ArrayList<>();
                    for (Network network : allNetworks) {
                        List<InetAddress> dnsServers = null;
                        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                        // Only networks that are not VPNs and have internet capability contribute,
                        // so servers belonging to a VPN network never enter the list. A network
                        // whose capabilities or link properties are null adds nothing.
                        if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            LinkProperties lp = cm.getLinkProperties(network);
                            dnsServers = lp != null ? lp.getDnsServers() : null;
                        }
                        if (dnsServers != null) nonVpnLinkDns.add(dnsServers);
                    }
                    List<InetAddress> dnsServers = new ArrayList<>();
                    for (List<InetAddress> linkDns : nonVpnLinkDns) {
                        dnsServers.addAll(linkDns);
                    }
                    List<String> usableDns = new ArrayList<>();
                    for (InetAddress address : dnsServers) {
                        String hostAddress = address.getHostAddress();
                        if (hostAddress != null) usableDns.add(hostAddress);
                    }
                    List<String> unscopedDns = new ArrayList<>();
                    for (String target : usableDns) {
                        // Blank entries and scoped addresses containing '%', such as
                        // fe80::1%wlan0, are dropped.
                        if (!StringsKt.isBlank(target) && !StringsKt.contains(target, '%', false)) unscopedDns.add(target);
                    }
                    // IPv4 addresses first, then IPv6
                    List<String> ipv4Dns = new ArrayList<>();
                    for (String target : unscopedDns) {
                        // An address containing ':' counts as IPv6. The two passes put every IPv4
                        // server ahead of the IPv6 ones while keeping each group in network order.
                        if (!StringsKt.contains(target, ':', false)) ipv4Dns.add(target);
                    }
                    List<String> ipv6Dns = new ArrayList<>();
                    for (String target : unscopedDns) {
                        if (StringsKt.contains(target, ':', false)) ipv6Dns.add(target);
                    }
                    underlyingDns = CollectionsKt.toList(new LinkedHashSet<>(CollectionsKt.plus(ipv4Dns, ipv6Dns)));
                    Log.d("V2Ray/BoxService", "Underlying DNS for sing-box: " + underlyingDns);
                }
            } catch (Exception e) {
                Log.w("V2Ray/BoxService", "Failed to read underlying DNS: " + e.getMessage());
                underlyingDns = CollectionsKt.emptyList();
            }

            // The list is stored in a static field of SingboxConfig before generate runs, and it
            // stays there after this call returns.
            SingboxConfig.underlyingDns = underlyingDns;
            String singboxConfig = SingboxConfig.generate(configJsonOrLink, false);
            File configFile = new File(configDir, "singbox_config.json");
            FilesKt.writeText(configFile, singboxConfig, Charsets.UTF_8);
            Log.d("V2Ray/BoxService", "Sing-box config written to: " + configFile.getAbsolutePath());

            // In proxy mode no TUN bridge config is written.
            if (!proxyMode) {
                // Geo files are installed here separately from buildConfig. The result picks the
                // routing domainStrategy and decides whether geo rules are appended below.
                boolean geoInstalled = RuRouting.installRuGeoFiles(context, getConfigDir(context));

                // Xray JSON for the TUN bridge inbound.
                Map<String, Object> settingsMap = new LinkedHashMap<>();
                settingsMap.put("name", "xray0");
                settingsMap.put("MTU", 1500);
                // userLevel 8 pairs with the "8" key under policy.levels further down, where that
                // level's timeouts are set, so the two values must change together.
                settingsMap.put("userLevel", 8);

                String mode = AppSettings.getPerAppMode();
                Iterable<String> raw = AppSettings.getPerAppPackages();
                List<String> rawStrings = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(raw, 10));
                // Package names are trimmed, empties are dropped and repeats are removed keeping
                // first order, so [" a ", "a", "", "b"] becomes [a, b].
                for (String pkg : raw) rawStrings.add(StringsKt.trim(pkg).toString());
                List<String> pkgList = new ArrayList<>();
                for (String s : rawStrings) {
                    if (s.length() > 0) pkgList.add(s);
                }
                List<String> perAppPackages = CollectionsKt.toList(new LinkedHashSet<>(pkgList));
                switch (mode) {
                    // In "include" mode an empty package list adds neither key, so the inbound
                    // settings name no packages at all. This app's own package is never added to
                    // an include list.
                    case "include" -> {
                        // Only include listed packages
                        if (!perAppPackages.isEmpty()) {
                            settingsMap.put("includedPackage", perAppPackages);
                        }
                    }
                    // This app's package is added to the set last. If the user already listed it,
                    // the set keeps it at the user's position and the size does not grow.
                    case "exclude" -> {
                        // Exclude listed packages + our own app
                        Set<String> excludeList = new LinkedHashSet<>(perAppPackages);
                        excludeList.add(context.getPackageName());
                        settingsMap.put("excludedPackage", CollectionsKt.toList(excludeList));
                    }
                    default -> {
                        // Any other mode: exclude only our own app
                        settingsMap.put(
                                "excludedPackage", Collections.singletonList(context.getPackageName()));
                    }
                }

                // The two counts are used only in the log line below; a missing key counts as 0.
                Object pkgVal = settingsMap.get("includedPackage");
                int pkgCount = ((pkgVal instanceof List) ? (List<?>) pkgVal : null) != null
                        ? ((List<?>) pkgVal).size()
                        : 0;

                Object exPkg = settingsMap.get("excludedPackage");
                int exCount = (exPkg instanceof List)
                        ? ((List<?>) exPkg).size()
                        : 0;

                Log.d(
                        "V2Ray/BoxService",
                        "Xray bridge per-app: mode="
                                + mode
                                + " include="
                                + pkgCount
                                + " exclude="
                                + exCount);

                // Xray logs at debug level only when the stored "flutter.debug_mode" preference is
                // true; a missing preference gives "warning".
                String xrayLogLevel = AppSettings.getPreferences().getBoolean("flutter.debug_mode", false)
                        ? "debug"
                        : "warning";

                Map<String, Object> inbound = new LinkedHashMap<>();
                inbound.put("tag", "tun");
                inbound.put("port", 0);
                inbound.put("protocol", "tun");
                inbound.put("settings", settingsMap);
                Map<String, Object> sniffing = MapsKt.mapOf(
                        new Pair("enabled", true),
                        new Pair("destOverride", CollectionsKt.listOf(new String[]{"http", "tls"})));
                inbound.put("sniffing", sniffing);

                Map<String, Object> proxyOut = MapsKt.mapOf(
                        new Pair("tag", "proxy"),
                        new Pair("protocol", "vless"),
                        new Pair("settings", Collections.singletonMap("vnext", singletonList(MapsKt.mapOf(
                                new Pair("address", "127.0.0.1"),
                                new Pair("port", 0),
                                new Pair("users", singletonList(MapsKt.mapOf(
                                        new Pair("id", ""),
                                        new Pair("encryption", "none")))))))),
                        new Pair("streamSettings", MapsKt.mapOf(
                                new Pair("network", "tcp"),
                                new Pair("security", "none"))));
                Map<String, Object> directOut = MapsKt.mapOf(
                        new Pair("tag", "direct"),
                        new Pair("protocol", "freedom"),
                        new Pair("settings", Collections.singletonMap("domainStrategy", "UseIP")));

                List outbounds = CollectionsKt.listOf(new Map[]{proxyOut, directOut});
                // When geo files are missing, no geo rules are added and domainStrategy below
                // becomes "AsIs". When they are present, RuRouting.buildRoutingRules is asked for
                // rules with "proxy" as its argument.
                List domainGeoRules;
                if (geoInstalled) {
                    domainGeoRules = RuRouting.buildRoutingRules("proxy");
                } else {
                    domainGeoRules = CollectionsKt.emptyList();
                }

                // Rule order matters here. The first rule sends private, loopback and link-local
                // ranges, IPv4 and IPv6, to the "direct" outbound, and any geo rules follow it.
                // The policy entry for level "8" holds the handshake, connIdle, uplinkOnly and
                // downlinkOnly values that pair with the inbound's userLevel 8.
                Map<String, Object> config = MapsKt.mapOf(
                        new Pair("log", Collections.singletonMap("loglevel", xrayLogLevel)),
                        new Pair("inbounds", singletonList(inbound)),
                        new Pair("outbounds", outbounds),
                        new Pair("routing", MapsKt.mapOf(
                                new Pair("domainStrategy", geoInstalled ? "IPIfNonMatch" : "AsIs"),
                                new Pair("rules", CollectionsKt.plus((Collection<Object>)
                                        singletonList(MapsKt.mapOf(
                                                new Pair("type", "field"),
                                                new Pair("outboundTag", "direct"),
                                                new Pair("ip", CollectionsKt.listOf(new String[]{
                                                        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
                                                        "127.0.0.0/8", "fc00::/7", "fe80::/10", "::1/128"})))),
                                        domainGeoRules)))),
                        new Pair("policy", Collections.singletonMap("levels", Collections.singletonMap("8", MapsKt.mapOf(
                                new Pair("handshake", 4),
                                new Pair("connIdle", 300),
                                new Pair("uplinkOnly", 1),
                                new Pair("downlinkOnly", 1))))));

                // Gson writes the nested maps and lists as JSON objects and arrays in their
                // iteration order, which for these maps is insertion order.
                String xrayConfig = new Gson().toJson(config);
                File activeConfig = new File(configDir, ACTIVE_CONFIG_FILE);
                FilesKt.writeText(activeConfig, xrayConfig, Charsets.UTF_8);
                Log.d("V2Ray/BoxService", "Xray TUN bridge config written");
            }

            // Only the sing-box file's path is returned, even when a bridge config was also
            // written; the bridge config is known only by its fixed name in the same directory.
            return configFile.getAbsolutePath();
        }

        // Regular V2Ray/Xray config
        String configText = buildConfig(context, configJsonOrLink, proxyMode);
        // Here buildConfig receives the saved proxyMode, unlike validateConfig, which always
        // passes false.
        File configFile = new File(configDir, ACTIVE_CONFIG_FILE);
        FilesKt.writeText(configFile, configText, Charsets.UTF_8);

        Log.d("V2Ray/BoxService", "Config written to: " + configFile.getAbsolutePath());
        return configFile.getAbsolutePath();
    }

    /**
     * Writes a raw JSON config string to the config directory and returns its path.
     */
    public static String writeJsonConfig(Context context, String json) throws IOException {
        File configDir = getConfigDir(context);
        // The text is written exactly as given, with no parsing or validation, over the same
        // active_config.json that the other writers use.
        File configFile = new File(configDir, ACTIVE_CONFIG_FILE);
        FilesKt.writeText(configFile, json, Charsets.UTF_8);
        Log.d("V2Ray/BoxService", "JSON config written to: " + configFile.getAbsolutePath());
        return configFile.getAbsolutePath();
    }

    /**
     * Resolves the directory once through CoreWorkDir.getCoreDir and caches it in
     * VpnState.configDir; later calls return the cached File whatever context they pass.
     */
    public static File getConfigDir(Context context) {
        if (VpnState.configDir == null) {
            VpnState.configDir = CoreWorkDir.getCoreDir(context);
        }
        return VpnState.configDir;
    }

    /**
     * For an InvocationTargetException, the reflected method's own exception is rethrown: as is
     * when it is a RuntimeException, and wrapped in a new RuntimeException otherwise. Any other
     * exception, such as a missing method, is only logged at verbose level under "Trace" with
     * methodName.
     */
    public static final void logReflectionError(String methodName, Exception e) {
        if (e instanceof InvocationTargetException) {
            Throwable targetException = e.getCause();
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException) targetException;
            } else {
                throw new RuntimeException(targetException);
            }
        } else {
            Log.v("Trace", "Unable to call " + methodName + " via reflection", e);
        }
    }

    /**
     * Maps the whole content behind the Uri read-only into memory. The buffer stays usable after
     * the try blocks close the descriptor, stream and channel, since a mapping does not depend on
     * the channel that created it. A null descriptor from the resolver, or any IOException
     * including a missing file, gives null.
     */
    public static final MappedByteBuffer mapFileUri(Context context, Uri uri) {
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r", null)) {
            if (pfd == null) return null;
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = fis.getChannel();
                long length = channel.size();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, length);
            }
        } catch (IOException unused) {
            return null;
        }
    }

    /**
     * Builds a dynamic proxy implementing iface that routes every call to handler, defined in this
     * class's class loader. iface must be an interface, or Proxy.newProxyInstance throws
     * IllegalArgumentException. A null handler gives null instead of a proxy.
     */
    public static <T extends Object> T createProxy(Class<T> iface, final InvocationHandler handler) {
        return handler != null ? iface.cast(Proxy.newProxyInstance(BridgeUtils.class.getClassLoader(), new Class<?>[]{iface}, handler)) : null;
    }

    /**
     * Checks a half-open range [fromIndex, toIndex) against size, so toIndex may equal size.
     * Example with size 4: (0, 4) passes, (2, 5) throws IndexOutOfBoundsException, and (3, 2)
     * reaches Checks.fail because both bounds are in range but reversed.
     */
    public static final void checkFromToIndex(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            Checks.fail("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Returns whatever condition yields, and a false result is logged under "ReflectionGuard" with
     * only className as the message. If condition throws ClassNotFoundException or
     * NoSuchMethodException, which Kotlin code can throw undeclared, the kind and className are
     * logged and false is returned. Any other exception propagates.
     */
    public static final boolean guardReflection(String className, Function0<Boolean> condition) {
        try {
            if (false) {
                throw new ClassNotFoundException("");
            }
            if (false) {
                throw new NoSuchMethodException("");
            }
            boolean result = condition.invoke();
            if (!result) {
                Log.e("ReflectionGuard", className);
            }
            return result;
        } catch (ClassNotFoundException e) {
            Log.e("ReflectionGuard", "ClassNotFound: " + className);
        } catch (NoSuchMethodException e) {
            Log.e("ReflectionGuard", "NoSuchMethod: " + className);
        }
        return false;
    }

    /** Cuts the name down to at most 127 characters. */
    public static String truncateName(String name) {
        // Example: a 200-character name gives its first 127 characters, and a name of 127 or fewer
        // comes back as the same String. A null name throws NullPointerException.
        if (name.length() <= 127) {
            return name;
        }
        return name.substring(0, 127);
    }

    /**
     * Finds every registered Feature whose name equals featureName exactly, since several may
     * share one name, and returns true if any of them is supported by the framework or by the
     * WebView. A name matching nothing reaches ArgumentErrors.fail, and false is returned if that
     * call returns.
     */
    public static boolean isFeatureSupported(String featureName) {
        // Loads the feature registry before the features are read.
        FeatureSubtype registered = FeatureRegistry.visualStateCallback;
        Collection<Feature> features = Collections.unmodifiableSet(Feature.instances);
        HashSet<Feature> matching = new HashSet<>();
        for (Feature feature : features) {
            if (feature.name.equals(featureName)) {
                matching.add(feature);
            }
        }
        if (!matching.isEmpty()) {
            for (Feature feature : matching) {
                if (feature.isSupportedByFramework() || feature.isSupportedByWebView()) {
                    return true;
                }
            }
            return false;
        }
        ArgumentErrors.fail("Unknown feature ".concat(featureName));
        return false;
    }

    /**
     * Widens an int[] element by element into a new long[], so {1, -2} becomes {1L, -2L}. A long[]
     * is returned as the same array, not copied, so writes to the result change the caller's
     * array. Any other Serializable, or null, gives null.
     */
    public static long[] toLongArray(Serializable array) {
        if (array instanceof int[]) {
            int[] ints = (int[]) array;
            long[] longs = new long[ints.length];
            for (int i = 0; i < ints.length; i++) {
                longs[i] = ints[i];
            }
            return longs;
        }
        if (array instanceof long[]) {
            return (long[]) array;
        }
        return null;
    }

    /**
     * Opens the raw resource, copies it through copyStreamToFile, and always closes the stream
     * afterwards, ignoring close errors. A missing id surfaces as Resources.NotFoundException from
     * openRawResource rather than as false; copy failures give false.
     */
    public static final boolean copyRawResourceToFile(File outFile, Resources res, int id) {
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            return copyStreamToFile(outFile, is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Copies every byte to outFile in 1024-byte chunks until read returns -1, replacing any
     * existing content. StrictMode allows disk writes while it runs, and finally restores the
     * previous policy even on failure. An IOException, including failure to open outFile, is
     * logged under "TypefaceCompatUtil" and gives false. The caller keeps ownership of
     * inputStream, which is not closed here.
     */
    public static boolean copyStreamToFile(File outFile, InputStream inputStream) {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outFile, false);
            byte[] buffer = new byte[1024];
            while (true) {
                int count = inputStream.read(buffer);
                if (count == -1) {
                    break;
                }
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException unused) {
                }
            }
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * Escapes bytes in the format used in protocol buffer text format, which is the same as the
     * format used for C string literals. All bytes that are not printable 7-bit ASCII characters
     * are escaped, as well as backslash, single-quote, and double-quote characters. Characters for
     * which no defined short-hand escape sequence is defined will be escaped using 3-digit octal
     * sequences.
     */
    public static String escapeBytesString(ByteString bytes) {
        StringBuilder builder = new StringBuilder(bytes.size());
        for (int i = 0; i < bytes.size(); i++) {
            byte b = bytes.byteAt(i);
            // Java bytes are signed, so values 0x80 to 0xFF arrive negative, fail the 0x20 to 0x7e
            // test in the default branch, and are written in octal.
            switch (b) {
                case '\n':
                    builder.append("\\n");
                    break;

                case '\r':
                    builder.append("\\r");
                    break;

                case '\t':
                    builder.append("\\t");
                    break;

                // Java has no \v or \a char escapes, so vertical tab (11) and bell (7) are matched
                // by their numeric values.
                case 11:
                    builder.append("\\v");
                    break;

                case '\b':
                    builder.append("\\b");
                    break;

                case '\f':
                    builder.append("\\f");
                    break;

                case 7:
                    builder.append("\\a");
                    break;

                case '\\':
                    builder.append("\\\\");
                    break;

                case '\'':
                    builder.append("\\'");
                    break;

                case '"':
                    builder.append("\\\"");
                    break;

                default:
                    if (b >= 0x20 && b <= 0x7e) {
                        builder.append((char) b);
                    } else {
                        builder.append('\\');
                        // The three octal digits come from the byte's bits through unsigned shifts
                        // masked to 2, 3 and 3 bits. Example: byte 0x80 (-128) gives 2, 0, 0, so
                        // "\200"; 0x1F gives "\037"; and 0x7F, just past the printable range,
                        // gives "\177".
                        builder.append((char) ('0' + ((b >>> 6) & 3)));
                        builder.append((char) ('0' + ((b >>> 3) & 7)));
                        builder.append((char) ('0' + (b & 7)));
                    }
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Each getter's index is a position in StyleableAttrs.attrs, so reordering that array breaks
     * these reads. Absent attributes fall back to 1 for orientation and spanCount, and to false
     * for the two booleans. The TypedArray is recycled before returning and must not be read
     * afterwards.
     */
    public static final StyleAttrs readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        StyleAttrs value = new StyleAttrs();
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.attrs, defStyleAttr, defStyleRes);
        value.orientation = array.getInt(0, 1);
        value.spanCount = array.getInt(9, 1);
        value.reverseLayout = array.getBoolean(8, false);
        value.stackFromEnd = array.getBoolean(10, false);
        array.recycle();
        return value;
    }

    /**
     * Creates an empty file in the cache directory named ".font" + pid + "-" + tid + "-" +
     * attempt, for example ".font1234-1240-0", then ".font1234-1240-1" if that one exists. Up to
     * 100 names are tried; after that, or with no cache directory, null is returned. Nothing here
     * deletes the file, so the caller owns it.
     */
    public static final File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) return null;
        String fileName = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        final int MAX_ATTEMPTS = 100;
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            File file = new File(cacheDir, fileName + i);
            try {
                // Try to create the file, this is atomic, so once the file has been created we know
                // no one else has this file.
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException unused) {
                // Failed to create a file, which may happen even normally when there is a collision.
                // Nothing more we can do about it here.
            }
        }
        return null;
    }

    /** Throws a checked throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e) so the compiler sees the path end. T is erased, so the cast does nothing
        // at runtime and the original throwable, checked or not, is thrown unchanged.
        throw (T) thrown;
    }
}
