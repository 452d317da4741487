package webkit;

import android.os.Build;

/** A feature the framework has from an SDK level on, and older devices can get from the provider. */
public class FeatureSubtype extends Feature {
    public final int frameworkSdk;

    public FeatureSubtype(String name, String internalName, int frameworkSdk) {
        super(name, internalName);
        this.frameworkSdk = frameworkSdk;
    }

    @Override
    public boolean isSupportedByFramework() {
        return Build.VERSION.SDK_INT >= frameworkSdk;
    }
}
