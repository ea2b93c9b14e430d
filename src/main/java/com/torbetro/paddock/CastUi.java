/*
 * Sets up the Cast framework's shared context and reports setup problems to the user. warmUp
 * requests the shared context and ignores the outcome. initialize first checks Google Play
 * services, then requests the same context on the single-thread INIT executor and passes it on
 * only while the activity is still alive. Unresolvable Play services errors, task failures and
 * thrown exceptions all go to failure, which shows a short cause chain in a Sheet dialog that the
 * user can copy. chooser opens a themed route picker.
 */
package com.torbetro.paddock;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ContextThemeWrapper;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Owns the Cast SDK lifetime: warm-up, play-services preflight, and one async init path. */
final class CastUi {
    /**
     * One background thread serves as the executor for both warmUp and initialize, so both
     * requests for the shared context run on the same thread.
     */
    private static final ExecutorService INIT =
            Executors.newSingleThreadExecutor();

    static void warmUp(Context context) {
        // The returned task is discarded and runtime exceptions are swallowed, because initialize
        // makes the same request later and reports errors there.
        try {
            CastContext.getSharedInstance(context, INIT);
        } catch (RuntimeException ignored) {}
    }

    static void initialize(Activity activity, Consumer<CastContext> ready) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(activity);
        // Play services must be usable before the Cast framework is touched. Errors the user can
        // resolve get the system dialog, and the rest get the failure sheet. Either way
        // initialization stops here with no retry.
        if (code != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(code))
                availability.getErrorDialog(activity, code, 729).show();
            else
                failure(activity, new IllegalStateException("Google Play services: " + availability.getErrorString(code)));
            return;
        }
        try {
            // The application context is passed rather than the activity, so the shared context is
            // not tied to this activity's lifetime.
            CastContext.getSharedInstance(activity.getApplicationContext(), INIT)
                    .addOnSuccessListener(context -> {
                        // Results can arrive after the activity has gone. They are then dropped,
                        // so neither the ready callback nor a dialog runs against a finishing or
                        // destroyed activity.
                        if (!activity.isFinishing() && !activity.isDestroyed()) ready.accept(context);
                    })
                    .addOnFailureListener(error -> {
                        if (!activity.isFinishing() && !activity.isDestroyed()) failure(activity, error);
                    });
        } catch (RuntimeException error) {
            // getSharedInstance can also throw synchronously, and that takes the same reporting
            // path as an asynchronous failure.
            failure(activity, error);
        }
    }

    static MediaRouteChooserDialog chooser(Activity activity, MediaRouteSelector selector) {
        MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(
                new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog));
        dialog.setRouteSelector(selector);
        dialog.show();
        // The title is set after show(), so it is applied once the dialog's own setup has run.
        dialog.setTitle("Cast to TV");
        return dialog;
    }

    /** Shows up to four levels of the failure chain, with URLs masked, and lets the user copy them. */
    static void failure(Activity activity, Throwable error) {
        StringBuilder detail = new StringBuilder();
        Throwable cause = error;
        // At most four throwables are listed: the error and up to three causes. For example, a
        // wrapped exception with one cause gives two lines joined by "Caused by:".
        for (int depth = 0; cause != null && depth < 4; depth++, cause = cause.getCause()) {
            if (depth > 0) detail.append("\nCaused by: ");
            detail.append(cause.getClass().getSimpleName());
            String message = cause.getMessage();
            // Any http or https link, up to the next whitespace, becomes [URL] both on screen and
            // in the copied text.
            if (message != null) detail.append(": ").append(message.replaceAll("https?://\\S+", "[URL]"));
        }
        // detail is empty only when error is null, and then the generic sentence is shown instead.
        String text = detail.length() == 0 ? "Cast initialization failed" : detail.toString();
        new Sheet.Builder(activity)
                .setTitle("Couldn’t open Cast")
                .setMessage(text)
                .setPositiveButton("Close", (d, w) -> {})
                .setNegativeButton("Copy details", (d, w) -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("Cast setup", text));
                })
                .show();
    }
}
