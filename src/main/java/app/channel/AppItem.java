/*
 * Value type describing an app by package name, display name and a system flag, with equality,
 * hashing and text form built from all three fields.
 */
package app.channel;

import kotlin.jvm.internal.Intrinsics;

public final class AppItem {
    public final String packageName;
    public final String name;
    public final boolean systemApp;

    public AppItem(String packageName, String name, boolean systemApp) {
        this.packageName = packageName;
        this.name = name;
        this.systemApp = systemApp;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppItem)) return false;
        AppItem that = (AppItem) other;
        if (!this.packageName.equals(that.packageName)) return false;
        // Intrinsics.areEqual compares the names with null counted as equal to null, unlike the
        // direct equals call on packageName above.
        if (!Intrinsics.areEqual(this.name, that.name)) return false;
        return this.systemApp == that.systemApp;
    }

    @Override
    public final int hashCode() {
        int h = this.packageName.hashCode();
        // Standard 31-multiplier combination: for fields hashing to p, n and b the result is (p*31
        // + n)*31 + b, where b is 1231 for true and 1237 for false.
        h = h * 31 + this.name.hashCode();
        h = h * 31 + Boolean.hashCode(this.systemApp);
        return h;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AppItem(packageName=");
        sb.append(this.packageName);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", isSystemApp=");
        sb.append(this.systemApp);
        sb.append(")");
        return sb.toString();
    }
}
