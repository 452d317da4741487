package app.xray;

import com.google.gson.JsonElement;

/**
 * A decoded libXray response: present when the call succeeded; value() is its data as text.
 */
public final class OptionalString {
    public final boolean present;
    public final JsonElement data;
    public final String error;

    public OptionalString(boolean success, JsonElement data, String error) {
        this.present = success;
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
