/*
 * Shows the result of an update install on a simple status page. When the installer still needs
 * the user to confirm, it opens the platform prompt and closes instead. showResult runs on create
 * and on each new intent, and the static message method builds the text from the intent's status
 * extras alone.
 */
package com.torbetro.paddock;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Reports the platform's final update-installer result. */
public final class InstallResultActivity extends Activity {
    /**
     * A restored instance passes false so the installer prompt is not launched a second time; it
     * shows the status page again.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        showResult(getIntent(), state == null);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means a recreated instance reads the latest result, not the
        // first one.
        setIntent(intent);
        showResult(intent, true);
    }

    private void showResult(Intent result, boolean allowPrompt) {
        // A missing status counts as a failure.
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = result.getParcelableExtra(Intent.EXTRA_INTENT);
            // If the prompt is missing, not allowed, or throws on start, the code falls through to
            // the status page. That page then shows the generic failure text with the pending
            // status code.
            if (prompt != null && allowPrompt) {
                try {
                    startActivity(prompt);
                    // Finishing stops this page from staying behind the installer prompt.
                    finish();
                    return;
                } catch (Exception ignored) {
                    // Malformed platform prompts are reported below.
                }
            }
        }
        String message = message(result);
        LinearLayout root = Ui.column(this);
        root.setPadding(Ui.dp(this, 24), Ui.dp(this, 64),
                Ui.dp(this, 24), Ui.dp(this, 24));
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.text(this, status == PackageInstaller.STATUS_SUCCESS
                ? "Update installed" : "Update installation", 24, Ui.TEXT, true));
        root.addView(Ui.text(this, message, 15, Ui.TEXT, false));
        // Only non-success results, including a cancelled install, get the copy button.
        if (status != PackageInstaller.STATUS_SUCCESS) {
            root.addView(Ui.action(this, "Copy error details", false, () -> {
                ClipboardManager clipboard =
                        getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        "Update installation", message));
                Toast.makeText(this, "Details copied", Toast.LENGTH_SHORT).show();
            }));
        }
        root.addView(Ui.action(this, "Close", false, this::finish));
        setContentView(root);
    }

    /**
     * Success and user abort have fixed texts. Every other status shows its number plus the
     * installer's message, or a placeholder when that message is null.
     */
    static String message(Intent result) {
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            return "The update is installed. Open the app to continue.";
        }
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            return "Installation was cancelled. Your existing app and settings "
                    + "are unchanged. You can try the update again.";
        }
        String detail = result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        return "Android couldn’t complete the update (status " + status + ").\n\n"
                + (detail == null ? "No additional details were provided." : detail)
                + "\n\nYour installed app and settings are unchanged.";
    }
}
