/*
 * All state is static, so it is shared by every receiver instance and by the attach and detach
 * calls activities make.
 */
package com.torbetro.paddock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.lang.ref.WeakReference;

/**
 * Delivers PackageInstaller results to the attached activity. Results that
 * arrive while no live activity is attached are buffered and replayed on the
 * next attach.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    /**
     * Only one result is buffered; a newer result replaces an older one that was never shown.
     */
    private static Intent pending;
    /**
     * The weak reference keeps a destroyed activity from being held alive.
     */
    private static WeakReference<Activity> foreground = new WeakReference<>(null);

    static void attach(Activity activity) {
        foreground = new WeakReference<>(activity);
        if (pending != null) {
            Intent result = pending;
            pending = null;
            show(activity, result);
        }
    }

    static void detach(Activity activity) {
        // Clears only when the caller is the attached activity, so a late detach from an old
        // activity leaves a newer one attached.
        if (foreground.get() == activity) foreground.clear();
    }

    @Override public void onReceive(Context context, Intent result) {
        Activity activity = foreground.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            // A finishing or destroyed activity counts as absent, so the result is copied and
            // buffered.
            pending = new Intent(result);
        } else {
            show(activity, result);
        }
    }

    /**
     * A pending user action opens the platform prompt directly. Any other status, or a prompt that
     * fails to start, opens the status page with every extra of the result.
     */
    static void show(Activity activity, Intent result) {
        if (result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE)
                == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (prompt != null) {
                try {
                    activity.startActivity(prompt);
                    return;
                } catch (RuntimeException ignored) {
                    // Report the malformed prompt below instead of dropping it.
                }
            }
        }
        activity.startActivity(new Intent(activity, InstallResultActivity.class)
                .putExtras(result));
    }
}
