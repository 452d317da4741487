// Stands in for io.flutter.plugin.common.MethodCall (Flutter embedding): a method name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        if (method == null) throw new AssertionError("Parameter method must not be null.");
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        // Unlike Flutter's, a JSONObject argument throws here rather than being read.
        throw new ClassCastException();
    }
}
