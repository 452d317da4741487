package webview.compat;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import app.vpn.bridge.BridgeUtils;

import pkginfo.PackageInfoUtils;

import webviewpackage.WebViewPackageSupport;

import java.lang.reflect.InvocationTargetException;

public final class WebViewSupportChecker extends WebViewCheckerBase {
    public final int mode;

    public WebViewSupportChecker(int mode, String name, String internalName) {
        super(2, name, internalName);
        this.mode = mode;
    }

    @Override
    public boolean isFeatureSupported() {
        boolean supported = false;
        switch (mode) {
            case 0: {
                if (super.isFeatureSupported()) {
                    int ignored = WebViewPackageSupport.loadState;
                    PackageInfo currentWebViewPackage;
                    if (Build.VERSION.SDK_INT >= 26) {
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
                    if (currentWebViewPackage != null && (Build.VERSION.SDK_INT >= 28
                            ? PackageInfoUtils.getLongVersionCode(currentWebViewPackage)
                            : currentWebViewPackage.versionCode) >= 636700000L) {
                        supported = true;
                    }
                }
                return supported;
            }
            case 1: {
                if (super.isFeatureSupported() && BridgeUtils.isFeatureSupported("MULTI_PROCESS")) {
                    int ignored = WebViewPackageSupport.loadState;
                    if (!FeatureRegistry.requiredFeature.isFeatureSupported()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    supported = WebViewProviderLoader.provider.getStatics().isMultiProcessEnabled();
                }
                return supported;
            }
            default:
                return BridgeUtils.isFeatureSupported("MULTI_PROFILE") && super.isFeatureSupported();

        }
    }
}
