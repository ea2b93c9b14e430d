package stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): runs the stand-ins and the real MainActivity in Robolectric, the app's
 * host, then does the taps its command line gives, in order (see Host.act), printing what the app
 * sends to other apps as it goes, and at the end the texts on screen and target/start/screen.png.
 * Robolectric is hosted through JUnit's runner; this is the app's start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] taps) {
        System.setProperty("start.taps", String.join("\u001f", taps));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Host host = Host.launch();
        host.events().forEach(System.out::println);
        String taps = System.getProperty("start.taps", "");
        for (String tap : taps.isEmpty() ? new String[0] : taps.split("\u001f")) {
            System.out.println("» " + tap);
            host.act(tap);
            host.events().forEach(event -> System.out.println("  " + event));
        }
        System.out.println();
        System.out.print(host.screen());
        File png = new File("target/start/screen.png");
        host.screenshot(png);
        System.out.println("\nScreen saved to " + png.getPath());
    }
}
