/*
 * Keeps the owner's count of started activities in step with the activity lifecycle. Each start
 * adds one and each stop takes one away, and the owner logs a message when the count reaches zero.
 * All other lifecycle callbacks do nothing.
 */
package app.channel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final V2rayBoxPlugin owner;

    public ActivityTracker(V2rayBoxPlugin owner) {
        this.owner = owner;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        this.owner.startedActivities++;
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // Clamping at zero keeps an unmatched stop from driving the count negative. For example, a
        // stop at count 0 gives -1, which is stored as 0, and the message is logged again.
        int newCount = this.owner.startedActivities - 1;
        int clamped = newCount < 0 ? 0 : newCount;
        this.owner.startedActivities = clamped;
        if (clamped == 0) {
            this.owner.logMessage("all activities stopped");
        }
    }
}
