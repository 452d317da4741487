package app.components;

import android.content.Context;

import g2.f_2;

import io.flutter.plugin.platform.n_2;

import w1.c_2;

/**
 * Holds the context together with the Flutter objects passed in alongside it.
 */
public final class FlutterComponents {
    public final Context context;
    public final c_2 engine;
    public final f_2 flutterLoader;
    public final n_2 platformViews;
    public final io.flutter.plugin.editing.a_2 textInput;

    /**
     * Stores each argument as given, with no null checks; all fields are final, so the set never
     * changes after construction.
     */
    public FlutterComponents(Context context, c_2 engine, f_2 flutterLoader, n_2 platformViews, io.flutter.plugin.editing.a_2 textInput) {
        this.context = context;
        this.engine = engine;
        this.flutterLoader = flutterLoader;
        this.platformViews = platformViews;
        this.textInput = textInput;
    }
}
