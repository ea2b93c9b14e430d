/*
 * Serves HTTPS on port 443, at the address stubs/hosts gives a host name, using the PKCS12 key in
 * target/stubs/server.p12. Each exchange parses a Request, passes it to the subclass's answer
 * method, and sends the Reply it returns. An exception from answer becomes a JSON 500 reply. BUSY
 * counts an exchange until its reply is sent, or, for a streamed body, until the headers are sent.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in base: an HTTPS server on port 443 of the loopback address that stubs/hosts gives the
 * stand-in's name, with the certificate the build makes (target/stubs/server.p12). Subclasses
 * answer requests from their own data.
 */
public abstract class Stub {
    /** Requests being answered across every stand-in, so a host can wait for the network to settle. */
    public static final AtomicInteger BUSY = new AtomicInteger();

    protected Stub(String host) {
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address(host), 443), 0);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("target/stubs/server.p12")) { keys.load(in, "changeit".toCharArray()); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", this::exchange);
            server.start();
        } catch (Exception failed) {
            throw new IllegalStateException("Stand-in for " + host + " could not start", failed);
        }
    }

    /** The address stubs/hosts gives the name. */
    static InetAddress address(String host) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/hosts"))) {
            String[] fields = line.trim().split("\\s+");
            if (line.startsWith("#") || fields.length < 2) continue;
            for (int i = 1; i < fields.length; i++)
                if (fields[i].equals(host)) return InetAddress.getByAddress(host, InetAddress.getByName(fields[0]).getAddress());
        }
        throw new IllegalArgumentException(host + " is not in stubs/hosts");
    }

    /** Reads a data file from stubs/data. */
    static JSONObject data(String name) {
        try { return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data", name)), StandardCharsets.UTF_8)); }
        catch (Exception failed) { throw new IllegalStateException("stubs/data/" + name + " is unreadable", failed); }
    }

    /** While false the stand-in is down: connections are dropped unanswered. */
    public volatile boolean available = true;

    protected abstract Reply answer(Request request) throws Exception;

    private void exchange(HttpExchange exchange) {
        BUSY.incrementAndGet();
        boolean answered = false;
        try {
            if (!available) return;
            Reply reply;
            try { reply = answer(new Request(exchange)); }
            catch (Exception failed) { reply = Reply.json(500, new JSONObject().put("code", "StandInError").put("message", String.valueOf(failed))); }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            long length = reply.stream != null ? reply.length : reply.body.length;
            boolean empty = length == 0 || exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(reply.status, empty ? -1 : length);
            // A long body goes on as the client reads it, as a media stream does, so the request counts as answered.
            if (reply.stream != null) { BUSY.decrementAndGet(); answered = true; }
            if (!empty) try (OutputStream out = exchange.getResponseBody()) {
                if (reply.stream != null) reply.stream.write(out); else out.write(reply.body);
            }
        } catch (Exception ignored) {
            // The client went away.
        } finally {
            exchange.close();
            if (!answered) BUSY.decrementAndGet();
        }
    }

    /** One request: method, path, decoded query parameters (the part before "=" is the key), headers and body. */
    public static final class Request {
        final String method, path, host;
        final Map<String, String> query = new HashMap<>();
        final Map<String, List<String>> headers;
        final byte[] body;

        Request(HttpExchange exchange) throws Exception {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            headers = exchange.getRequestHeaders();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(in);
            body = in.toByteArray();
        }

        String header(String name) { List<String> values = headers.get(name); return values == null ? null : values.get(0); }

        JSONObject json() throws Exception { return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)); }

        String form(String name) throws Exception {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                if (URLDecoder.decode(parts[0], "UTF-8").equals(name)) return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            }
            return null;
        }
    }

    public static final class Reply {
        interface Body { void write(OutputStream out) throws Exception; }

        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();
        /** A body written as it is sent, for ones too long to hold. */
        Body stream;
        long length;

        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Reply stream(int status, String type, long length, Body body) {
            Reply reply = new Reply(status, type, new byte[0]);
            reply.stream = body;
            reply.length = length;
            return reply;
        }

        static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json", String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String code) {
            try { return json(status, new JSONObject().put("code", code)); }
            catch (Exception impossible) { throw new AssertionError(impossible); }
        }
    }
}
