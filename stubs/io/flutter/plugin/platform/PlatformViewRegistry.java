// Stands in for io.flutter.plugin.platform.PlatformViewRegistry (Flutter embedding): a slot of the plugin binding; no
// member is used here.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {}
