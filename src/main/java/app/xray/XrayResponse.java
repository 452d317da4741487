package app.xray;

import com.google.gson.JsonElement;

/**
 * A decoded libXray response: success tells whether the call succeeded; value() is its data as text.
 */
public final class XrayResponse {
    public final boolean success;
    public final JsonElement data;
    public final String error;

    public XrayResponse(boolean success, JsonElement data, String error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }

    public String value() {
        if (data == null || data.isJsonNull()) {
            return "";
        }
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }
}
