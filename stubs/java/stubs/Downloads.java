/*
 * Serves a release description and the APK it names, which the constructor builds with keytool,
 * aapt and apksigner. Construction fails if any tool exits non-zero or runs past 60 seconds. Each
 * request rereads the APK, so the reported size and SHA-256 follow the file. Setting corrupt flips
 * one byte in the served copy only, so it no longer matches the reported hash.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Stand-in for downloads.example: the release information under /downloads/slipstream/ and the APK
 * it names. The APK is made at start (target/stubs/downloads) from a minimal manifest with aapt and
 * signed with apksigner by a key made there; its size and SHA-256 are computed from the file.
 */
public final class Downloads extends Stub {
    static final File DIR = new File("target/stubs/downloads");
    static final int VERSION = 61;
    private final File apk = new File(DIR, "slipstream-" + VERSION + ".apk");
    private final byte[] certificate;
    /** While set, the APK served differs from the one the release information describes. */
    public volatile boolean corrupt;

    Downloads() {
        super("downloads.example");
        try {
            DIR.mkdirs();
            File key = new File(DIR, "release.p12"), manifest = new File(DIR, "AndroidManifest.xml"), unsigned = new File(DIR, "unsigned.apk");
            key.delete();
            run("keytool", "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Slipstream release", "-keystore", key.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
            Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"com.torbetro.paddock\" android:versionCode=\"" + VERSION + "\" android:versionName=\"0.5.11\">"
                    + "<uses-sdk android:minSdkVersion=\"26\" android:targetSdkVersion=\"34\"/><application android:label=\"Slipstream\"/></manifest>");
            run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
            run("apksigner", "sign", "--ks", key.getPath(), "--ks-pass", "pass:changeit", "--v4-signing-enabled", "false",
                    "--out", apk.getPath(), unsigned.getPath());
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(key)) { store.load(in, "changeit".toCharArray()); }
            certificate = store.getCertificate("release").getEncoded();
        } catch (Exception failed) {
            throw new IllegalStateException("The update APK could not be made", failed);
        }
    }

    /** The certificate that signs the release, which the installed app is signed with too. */
    public byte[] certificate() { return certificate.clone(); }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(DIR, "tools.log")).start();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0)
            throw new IllegalStateException(String.join(" ", command) + " failed; see " + new File(DIR, "tools.log"));
    }

    @Override protected Reply answer(Request request) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        if (request.path.equals("/downloads/slipstream/release.json")) {
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b & 0xff));
            return Reply.json(200, new JSONObject().put("versionCode", VERSION).put("versionName", "0.5.11")
                    .put("url", "https://downloads.example/downloads/slipstream/" + apk.getName()).put("size", bytes.length).put("sha256", sha));
        }
        if (request.path.equals("/downloads/slipstream/" + apk.getName())) {
            if (corrupt) bytes[bytes.length / 2] ^= 0x5A;
            return new Reply(200, "application/vnd.android.package-archive", bytes);
        }
        return Reply.error(404, "NotFound");
    }
}
