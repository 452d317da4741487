package app.platform;

/** Pigeon id of the webview result callbacks (VpnCallbackFunction type 5 reads it). */
public final class ResultCodes {
    public static int code;
}
