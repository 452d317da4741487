/*
 * Feature check whose extra condition depends on mode. Mode 0 also requires a recent WebView
 * package, and mode 1 reports whether multi-process is enabled. Any other mode also requires the
 * MULTI_PROFILE bridge feature. Each path combines the base-class check with its own condition.
 */
package webview.compat;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import app.vpn.bridge.BridgeUtils;
import webkit.FeatureRegistry;


import webviewpackage.WebViewPackageSupport;

import java.lang.reflect.InvocationTargetException;

public final class WebViewSupportChecker extends WebViewCheckerBase {
    public final int mode;

    public WebViewSupportChecker(int mode, String name, String internalName) {
        super(name, internalName);
        this.mode = mode;
    }

    @Override
    public boolean isFeatureSupported() {
        boolean supported = false;
        switch (mode) {
            case 0: {
                if (super.isFeatureSupported()) {
                    PackageInfo currentWebViewPackage;
                    // Below API 26 the package comes from WebViewPackageSupport by reflection; any
                    // reflective failure leaves it null, which makes the result false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        currentWebViewPackage = WebView.getCurrentWebViewPackage();
                    } else {
                        currentWebViewPackage = null;
                        try {
                            currentWebViewPackage = WebViewPackageSupport.getCurrentWebViewPackage();
                        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                                | NoSuchMethodException ignoredException) {
                        }
                    }
                    // Requires a WebView package with version code 636700000 or newer.
                    if (currentWebViewPackage != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? currentWebViewPackage.getLongVersionCode()
                            : currentWebViewPackage.versionCode) >= 636700000L) {
                        supported = true;
                    }
                }
                return supported;
            }
            case 1: {
                if (super.isFeatureSupported() && BridgeUtils.isFeatureSupported("MULTI_PROCESS")) {
                    // When both earlier checks pass but the registry's multi-process query is
                    // unsupported, the method throws instead of returning false.
                    if (!FeatureRegistry.multiProcessQuery.isFeatureSupported()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    supported = WebViewProviderLoader.provider.getStatics().isMultiProcessEnabled();
                }
                return supported;
            }
            default:
                // The bridge check runs first and short-circuits, so the base check is skipped
                // when MULTI_PROFILE is absent.
                return BridgeUtils.isFeatureSupported("MULTI_PROFILE") && super.isFeatureSupported();

        }
    }
}
