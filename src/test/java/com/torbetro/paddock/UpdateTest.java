/*
 * Checks the update flow from Settings. A newer release from the downloads server is fetched, its
 * hash is checked, and it is handed to PackageInstaller, with the result screen reporting an
 * install or a cancel. A corrupted download leaves no installer session or sent intent. A failed
 * check shows a toast and re-enables the button.
 */
package com.torbetro.paddock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.pm.PackageInstaller;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

/** Settings › Check for updates through UpdateActivity, the installer and the result, on the downloads stand-in. */
public class UpdateTest extends AppTest {
    @Test public void aNewerReleaseIsDownloadedVerifiedAndInstalledOnceConfirmed() throws Exception {
        act("Settings");
        TextView check = (TextView) host.target("Check for updates", false);
        // The click is made directly so the busy state, changed text and disabled button, can be
        // checked before host.settle lets the check run.
        check.performClick();
        assertEquals("Checking for updates…", check.getText().toString());
        assertFalse(check.isEnabled());
        host.settle();
        // Either activity may be on top once the install confirmation has been requested.
        assertTrue(host.top() instanceof InstallResultActivity || host.top() instanceof UpdateActivity);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", lastSent().getAction());
        // The installer session is created for this app's own package.
        PackageInstaller.SessionInfo session = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), session.getAppPackageName());
        act("@confirm");
        assertShows("Update installed", "The update is installed. Open the app to continue.");
    }

    @Test public void aCancelledInstallSaysSoAndItsDetailsCanBeCopied() throws Exception {
        act("Settings", "Check for updates", "@cancel");
        assertShows("Update installation", "Installation was cancelled. Your existing app and settings are unchanged.");
        act("Copy error details");
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString().startsWith("Installation was cancelled."));
    }

    @Test public void aReleaseWhoseHashDoesNotMatchInstallsNothing() throws Exception {
        // The finally block switches corruption off so later tests download an intact APK.
        act("Settings", "@corrupt-update on");
        try {
            act("Check for updates");
            assertShows("Couldn’t download or verify the update.");
        } finally {
            act("@corrupt-update off");
        }
        // A hash mismatch stops the flow before any installer session is opened or any intent is
        // sent.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertTrue(host.sent().isEmpty());
    }

    @Test public void aFailedCheckSaysSoAndGivesTheButtonBack() throws Exception {
        act("Settings", "@down downloads.example");
        try {
            act("Check for updates");
        } finally {
            act("@up downloads.example");
        }
        assertEquals("Couldn’t check for updates. Check your connection and try again.", ShadowToast.getTextOfLatestToast());
        // After the failure the button is enabled again and the app stays on MainActivity.
        assertTrue(host.target("Check for updates", false).isEnabled());
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(0, StandIns.kayo.locks().size());
    }
}
