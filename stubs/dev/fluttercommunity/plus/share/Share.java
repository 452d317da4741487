// Stand-in for dev.fluttercommunity.plus.share.Share of the share_plus Flutter plugin (its Android
// code comes with the Flutter plugin, not from a Maven registry). Only the two members the share
// provider authority is built from: the context and the current activity (null when none).
package dev.fluttercommunity.plus.share;

import android.app.Activity;
import android.content.Context;

public final class Share {
    public final Context context;
    public Activity activity;

    public Share(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}
