package stubs;

/** Starts the stand-in servers once per process and installs the keystore stand-in. */
public final class StandIns {
    private static boolean started;

    public static synchronized void start() {
        KeystoreStandIn.install();
        if (started) return;
        started = true;
        new Jolpica();
    }
}
