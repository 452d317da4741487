package app.platform;

/** Pigeon id of the webview request callbacks (VpnCallbackFunction's default type reads it). */
public final class RequestCodes {
    public static int code;
}
