package com.torbetro.paddock;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.Host;

/** Runs the app from its launcher as the start does, on the stand-ins, for the tests that drive its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Host host;

    @Before public void launch() { host = Host.launch(); }

    @After public void close() { host.close(); }

    void act(String... actions) throws Exception { for (String action : actions) host.act(action); }

    /** Connects Kayo from Home as a person does: the sign-in sheet, the browser, then a profile. */
    void signIn() throws Exception { act("Connect Kayo", "Open Kayo", "@browser", "Alex"); }

    /** Shows the player's controls the way a person does, by tapping the video. */
    void showControls() throws Exception {
        if (!shows("[Play or pause]")) act("@touch 200 60");
    }

    String screen() { return host.screen(); }

    boolean shows(String text) { return screen().contains(text); }

    void assertShows(String... texts) {
        String screen = screen();
        for (String text : texts) assertTrue("Expected \"" + text + "\" on screen:\n" + screen, screen.contains(text));
    }

    Intent lastSent() {
        List<Intent> sent = host.sent();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }
}
