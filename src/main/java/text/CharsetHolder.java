package text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** Kotlin's default text charset (Charsets.UTF_8) under the name the probe uses. */
public final class CharsetHolder {
    private CharsetHolder() {}

    public static final Charset charset = Charsets.UTF_8;
}
