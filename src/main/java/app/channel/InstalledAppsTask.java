/*
 * Coroutine body that answers one Flutter method-channel call, with the work chosen by the variant
 * fixed at construction. invoke builds a fresh task through create and runs its invokeSuspend body
 * directly, then returns Unit. The body reads shared static state (V2rayBoxPlugin.packageManager,
 * appContext and codec, plus AppSettings) and replies through the stored callback. Some failure
 * paths send no reply at all.
 */
package app.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.core.CoreWorkDir;
import app.vpn.bridge.BridgeUtils;
import app.xray.NativeLibLoader;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Variant 0 lists installed apps, 1 loads the native library and any other value reads the config
 * file. Each passes its result to callback.success.
 */
public final class InstalledAppsTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Reply handle; each branch answers through success or error on it.
     */
    public final MethodChannel.Result callback;
    // selects which channel call this task runs
    public final int variant;

    /**
     * Arity 2 matches the two-argument Function2 contract of invoke.
     */
    public InstalledAppsTask(MethodChannel.Result callback, Continuation continuation, int variant) {
        super(2, continuation);
        this.variant = variant;
        this.callback = callback;
    }

    /**
     * All three cases are identical: each binds a new task to the given continuation and runs its
     * body at once, without suspending.
     */
    @Override
    public final Object invoke(Object scope, Object continuation) {
        switch (this.variant) {
            case 0: {
                InstalledAppsTask task = (InstalledAppsTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 1: {
                InstalledAppsTask task = (InstalledAppsTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            default: {
                InstalledAppsTask task = (InstalledAppsTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Copies callback and variant into the new task; any variant other than 0 or 1 becomes 2,
     * which still runs the default branch.
     */
    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        switch (this.variant) {
            case 0:
                return new InstalledAppsTask(this.callback, continuation, 0);
            case 1:
                return new InstalledAppsTask(this.callback, continuation, 1);
            default:
                return new InstalledAppsTask(this.callback, continuation, 2);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int i = this.variant;
        Unit unit = Unit.INSTANCE;
        MethodChannel.Result methodResult = this.callback;
        switch (i) {
            case 0:
                BridgeUtils.throwIfFailure(result);
                try {
                    PackageManager packageManager = V2rayBoxPlugin.packageManager;
                    // With no package manager or no context, callback.success is never called.
                    if (packageManager != null) {
                        Context context = V2rayBoxPlugin.appContext;
                        if (context != null) {
                            // From API 33 (TIRAMISU) the PackageInfoFlags overload is used, and
                            // older releases take plain int flags. GET_PERMISSIONS is needed so
                            // that requestedPermissions is filled in for the filter below.
                            Iterable<PackageInfo> installedPackages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                    ? packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS | PackageManager.MATCH_UNINSTALLED_PACKAGES))
                                    : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
                            ArrayList arrayList = new ArrayList();
                            for (PackageInfo packageInfo : installedPackages) {
                                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                                // Skips this app's own package and any entry without
                                // applicationInfo.
                                if (!Intrinsics.areEqual(packageInfo.packageName, context.getPackageName()) && applicationInfo != null) {
                                    String[] permissions = packageInfo.requestedPermissions;
                                    // Keeps packages that request INTERNET, plus the "android"
                                    // system package whatever its permissions.
                                    if ((permissions != null && ArraysKt.contains(permissions, "android.permission.INTERNET"))
                                            || Intrinsics.areEqual(packageInfo.packageName, "android")) {
                                        String packageName = packageInfo.packageName;
                                        // The system flag is a bit test: with flags 0x81 the
                                        // FLAG_SYSTEM bit 0x1 is set, so the item is marked true.
                                        arrayList.add(new AppItem(packageName, applicationInfo.loadLabel(packageManager).toString(), (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM));
                                    }
                                }
                            }
                            // Sorts by label through ValueComparator mode 0, and lists of zero or
                            // one item skip sorting.
                            if (arrayList.size() > 1) {
                                ValueComparator valueComparator = new ValueComparator(0);
                                if (arrayList.size() > 1) {
                                    Collections.sort(arrayList, valueComparator);
                                }
                            }
                            // The reply is a JSON string of the list, not a structured channel
                            // value.
                            methodResult.success(V2rayBoxPlugin.codec.toJson(arrayList));
                        }
                    }
                } catch (Throwable e) {
                    // Any throw inside the try, such as from loading a label, is reported under
                    // the apps_error code with the exception message.
                    methodResult.error("apps_error", e.getMessage(), null);
                }
                return unit;
            case 1:
                BridgeUtils.throwIfFailure(result);
                try {
                    // A null context leaves the call without any reply.
                    Context context = V2rayBoxPlugin.appContext;
                    if (context != null) {
                        File coreDir = CoreWorkDir.getCoreDir(context);
                        try {
                            // A load failure is ignored, and "" is still passed to callback.success.
                            NativeLibLoader.load(context, coreDir.getPath());
                        } catch (Throwable ignored) {
                        }
                        methodResult.success("");
                    }
                } catch (Throwable ignored) {
                }
                return unit;
            default:
                BridgeUtils.throwIfFailure(result);
                try {
                    // An empty path or a missing file replies with "", and otherwise the whole
                    // file is read as UTF-8 text.
                    String configPath = AppSettings.getConfigPath();
                    if (configPath.length() > 0) {
                        File file = new File(configPath);
                        if (file.exists()) {
                            methodResult.success(FilesKt.readText(file, Charsets.UTF_8));
                        } else {
                            methodResult.success("");
                        }
                    } else {
                        methodResult.success("");
                    }
                } catch (Throwable ignored) {
                }
                return unit;
        }
    }
}
