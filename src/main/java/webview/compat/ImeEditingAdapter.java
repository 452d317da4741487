package webview.compat;

/**
 * Variant whose {@code setUseCompatShim(boolean)} does nothing.
 */
public final class ImeEditingAdapter extends EditingAdapter {

    public ImeEditingAdapter(Object delegate) {
        super(delegate);
    }

    @Override
    public final void setUseCompatShim(boolean useCompatShim) {
    }
}
