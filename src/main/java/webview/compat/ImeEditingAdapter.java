package webview.compat;

/**
 * Variant whose {@code n(boolean)} does nothing.
 */
public final class ImeEditingAdapter extends io.flutter.plugin.editing.a_2 {

    public ImeEditingAdapter(int dummyUniqueId, Object delegate) {
        super(dummyUniqueId, delegate);
    }

    @Override
    public final void n(boolean useCompatShim) {
    }
}
