/*
 * Thin static wrappers, each forwarding to one Android framework call with its arguments fixed, so
 * version-dependent platform calls are grouped in one class. Several of the wrapped types, such as
 * ImageReader.Builder, SyncFence and OnBackInvokedDispatcher, exist only on newer Android
 * releases, so a caller reaching them on an older device fails at runtime. The methods keep no
 * state and do not depend on one another.
 */
package app.channel;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class ApiCompat {

    /**
     * A flags value of 0 adds no extra filtering flags to a resolve query.
     */
    public static PackageManager.ResolveInfoFlags resolveAllFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static ImageReader.Builder createImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static Object getChosenComponent(Intent intent) {
        return intent.getParcelableExtra(
                Intent.EXTRA_CHOSEN_COMPONENT,
                ComponentName.class
        );
    }

    public static void noOp() {
        // intentionally empty
    }

    /**
     * Blocks the calling thread with no timeout until the fence signals.
     */
    public static void awaitFence(SyncFence syncFence) {
        syncFence.awaitForever();
    }

    /**
     * Lets the reader hold up to seven images at once; setMaxImagesFour sets the smaller capacity
     * of four.
     */
    public static void setMaxImagesSeven(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    public static void makeVisible(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void applyCrop(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl, Rect cropRect) {
        transaction.setCrop(surfaceControl, cropRect);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    /**
     * Registers at default priority.
     */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback
        );
    }

    /**
     * Images in the PRIVATE format have no CPU-readable planes, which suits the GPU-sampled usage
     * set by setUsageFlags.
     */
    public static void setPrivateImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setUsageFlags(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void setMaxImagesFour(ImageReader.Builder builder) {
        builder.setMaxImages(4);
    }
}
