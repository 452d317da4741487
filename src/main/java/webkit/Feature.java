package webkit;

import java.util.HashSet;
import java.util.Set;

import webview.compat.SupportedFeatures;

/**
 * A WebView feature under its public name (the one apps ask for) and its internal name (the one
 * the WebView provider lists). Every feature made is kept in instances, so a lookup by name sees
 * all of them once FeatureRegistry is loaded.
 */
public abstract class Feature {
    public static final Set<Feature> instances = new HashSet<>();

    public final String name;

    public final String internalName;

    protected Feature(String name, String internalName) {
        this.name = name;
        this.internalName = internalName;
        synchronized (instances) {
            instances.add(this);
        }
    }

    /** Whether the framework's own WebView API has this feature on this device. */
    public abstract boolean isSupportedByFramework();

    /** Whether the installed WebView provider lists this feature. */
    public boolean isSupportedByWebView() {
        return SupportedFeatures.supportedFeatures.contains(internalName);
    }

    public boolean isFeatureSupported() {
        return isSupportedByFramework() || isSupportedByWebView();
    }
}
