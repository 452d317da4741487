package webview.compat;

/** An adapter around a delegate whose compatibility shim can be switched on or off. */
public abstract class EditingAdapter {
    public final Object delegate;

    protected EditingAdapter(Object delegate) {
        this.delegate = delegate;
    }

    public abstract void setUseCompatShim(boolean useCompatShim);
}
