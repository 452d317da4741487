package app.state;

/**
 * One mode value, chosen by the LazyValueSupplier kind that made it.
 */
public final class ModeHolder {
    public final int mode;

    public ModeHolder(int mode) {
        this.mode = mode;
    }
}
