package stubs;

/** Starts the stand-in servers once per process and installs the keystore stand-in. */
public final class StandIns {
    public static Jolpica jolpica;
    public static Kayo kayo;
    public static OpenF1 openF1;
    public static Downloads downloads;

    /** The stand-in that answers for a name in stubs/hosts. */
    public static Stub named(String host) {
        switch (host) {
            case "api.jolpi.ca": return jolpica;
            case "api.openf1.org": return openF1;
            case "downloads.example": return downloads;
            default: return kayo;
        }
    }

    public static synchronized void start() {
        KeystoreStandIn.install();
        if (jolpica != null) return;
        jolpica = new Jolpica();
        kayo = new Kayo();
        openF1 = new OpenF1();
        downloads = new Downloads();
    }
}
