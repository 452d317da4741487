package fonts;

import android.net.Uri;

/** A font asked for by URI, with optional variation settings (for example "'wght' 700"). */
public final class FontRequest {
    public final Uri uri;

    public final String variationSettings;

    public FontRequest(Uri uri, String variationSettings) {
        this.uri = uri;
        this.variationSettings = variationSettings;
    }
}
