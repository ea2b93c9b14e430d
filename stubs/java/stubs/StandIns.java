package stubs;

/** Starts the stand-in servers once per process and installs the keystore stand-in. */
public final class StandIns {
    public static Jolpica jolpica;
    public static Kayo kayo;
    public static OpenF1 openF1;
    public static Downloads downloads;

    public static synchronized void start() {
        KeystoreStandIn.install();
        if (jolpica != null) return;
        jolpica = new Jolpica();
        kayo = new Kayo();
        openF1 = new OpenF1();
        downloads = new Downloads();
    }
}
