/*
 * Bundles an Android context with a Flutter engine, messenger, platform-view registry and asset
 * lookup into one immutable object that can be handed around as a unit.
 */
package app.components;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

import io.flutter.plugin.platform.PlatformViewRegistry;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Holds the context together with the Flutter objects passed in alongside it.
 */
public final class FlutterComponents {
    public final Context context;
    public final FlutterEngine engine;
    public final BinaryMessenger messenger;
    public final PlatformViewRegistry platformViews;
    public final io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterAssets assets;

    /**
     * Stores every argument exactly as passed, with no null checks; because the fields are final,
     * changing any one of them needs a new instance.
     */
    public FlutterComponents(Context context, FlutterEngine engine, BinaryMessenger messenger, PlatformViewRegistry platformViews, io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterAssets assets) {
        this.context = context;
        this.engine = engine;
        this.messenger = messenger;
        this.platformViews = platformViews;
        this.assets = assets;
    }
}
