/*
 * Routes each request by host to the sign-in page, the artwork, the stream edges or the /v1/ API,
 * and keeps its sessions in per-instance concurrent maps. A code from device/code must first be
 * approved through the sign-in page; device/token then swaps it for a refresh token, and token
 * turns that into an expiring bearer token, which the remaining API paths require. Playback counts
 * the caller's unexpired locks plus elsewhere against maxStreams, then records a CDN token for the
 * asset and opens a lock. A stream request must carry that token as hdnts, for the same asset, on
 * an edge marked up. Catalogue answers are rebuilt from the data and the season on every call.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Kayo at the names KayoApi uses (kayosports.com.au and its api, stream and images
 * hosts). It computes its answers from stubs/data/kayo.json and the shared season: device sign-in
 * approved by visiting the sign-in page, expiring access tokens, two profiles, catalogue search
 * and folder pages, live channels scheduled around the current time, playback with a lock per
 * stream and a limit of concurrent streams per account, renew and release, and the streams
 * (an on-demand WAV, and for live a dynamic DASH manifest with subtitles, whose audio segments are
 * not served because nothing here could decode them), signed with a CDN token, and the artwork.
 */
public final class Kayo extends Stub {
    static final JSONObject DATA = data("kayo.json");
    private static final String API = "/v1/";
    private static final int RATE = 8000;

    private final Map<String, long[]> codes = new ConcurrentHashMap<>(); // secondScreenId → {expiry, approved}
    private final Map<String, String> devices = new ConcurrentHashMap<>(); // refresh token → user
    private final Map<String, Object[]> access = new ConcurrentHashMap<>(); // access token → {user, expiry, refresh token}
    private final Map<String, Object[]> locks = new ConcurrentHashMap<>(); // lock id → {user, expiry}
    private final Map<String, Object[]> signed = new ConcurrentHashMap<>(); // CDN token → {asset, expiry}
    /** Streams the account has open on another device, which count against its limit. */
    public volatile int elsewhere;

    Kayo() { super("api.kayosports.com.au"); }

    /** The ids of the stream locks open now, which the host shows. */
    public Set<String> locks() {
        locks.values().removeIf(lock -> (long) lock[1] < System.currentTimeMillis());
        return new HashSet<>(locks.keySet());
    }

    @Override protected Reply answer(Request request) throws Exception {
        switch (request.host) {
            case "kayosports.com.au": return signIn(request);
            case "images.kayosports.com.au": return artwork(request);
            case "stream.kayosports.com.au": return stream(request);
            default: return request.path.startsWith(API) ? api(request, request.path.substring(API.length())) : Reply.error(404, "NotFound");
        }
    }

    // ---- sign-in and sessions -------------------------------------------------------------

    private Reply signIn(Request request) {
        Matcher path = Pattern.compile("/signin/device/([\\w-]+)").matcher(request.path);
        long[] code = path.matches() ? codes.get(path.group(1)) : null;
        if (code == null || code[0] < System.currentTimeMillis())
            return Reply.text(404, "text/html", "<html><body><h1>This sign-in link has expired.</h1></body></html>");
        code[1] = 1;
        return Reply.text(200, "text/html", "<html><body><h1>Slipstream is connected to your Kayo account.</h1>"
                + "<p>Return to Slipstream to choose your profile.</p></body></html>");
    }

    private String user(Request request) {
        String header = request.header("Authorization");
        Object[] token = header == null || !header.startsWith("Bearer ") ? null : access.get(header.substring(7));
        return token == null || (long) token[1] < System.currentTimeMillis() ? null : (String) token[0];
    }

    private Reply api(Request request, String path) throws Exception {
        JSONObject account = DATA.getJSONObject("account");
        String method = request.method;
        if (method.equals("POST") && path.equals("device/code")) {
            String id = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
            codes.put(id, new long[]{System.currentTimeMillis() + 600_000, 0});
            return Reply.json(200, new JSONObject().put("secondScreenId", id).put("expiresIn", 600));
        }
        if (method.equals("POST") && path.equals("device/token")) {
            String id = request.json().optString("secondScreenId");
            long[] code = codes.get(id);
            if (code == null || code[0] < System.currentTimeMillis()) return Reply.error(404, "DeviceCodeExpired");
            if (code[1] == 0) return Reply.json(200, new JSONObject());
            codes.remove(id);
            String device = UUID.randomUUID().toString();
            devices.put(device, account.getString("userId"));
            return Reply.json(200, new JSONObject().put("refreshToken", device));
        }
        if (method.equals("POST") && path.equals("token")) {
            String device = request.json().optString("refreshToken");
            String user = devices.get(device);
            if (user == null) return Reply.error(401, "SignInExpired");
            String token = UUID.randomUUID().toString();
            long seconds = DATA.getLong("tokenSeconds");
            access.put(token, new Object[]{user, System.currentTimeMillis() + seconds * 1000, device});
            return Reply.json(200, new JSONObject().put("accessToken", token).put("expiresIn", seconds).put("userId", user));
        }
        if (method.equals("POST") && path.equals("logout")) {
            String device = request.json().optString("refreshToken");
            devices.remove(device);
            access.values().removeIf(token -> device.equals(token[2]));
            return new Reply(204, "application/json", new byte[0]);
        }
        String user = user(request);
        if (user == null) return Reply.error(401, "TokenExpired");
        JSONArray profiles = account.getJSONArray("profiles");
        String profile = request.header("X-Profile-Id");
        if (profile != null && !profiles.toString().contains("\"" + profile + "\"")) return Reply.error(403, "ProfileNotFound");
        if (method.equals("GET") && path.equals("profiles")) return Reply.json(200, profiles);
        if (method.equals("PUT") && path.equals("profiles/active")) {
            String chosen = request.json().optString("profileId");
            return profiles.toString().contains("\"" + chosen + "\"") ? new Reply(204, "application/json", new byte[0])
                    : Reply.error(404, "ProfileNotFound");
        }
        if (method.equals("GET") && path.equals("catalogue/search"))
            return Reply.json(200, request.query.containsKey("q") ? search(request.query.get("q")) : front());
        if (method.equals("GET") && path.equals("catalogue/page")) return Reply.json(200, page(request.query.getOrDefault("params", "")));
        if (method.equals("GET") && path.equals("channels")) return Reply.json(200, channels());
        if (method.equals("POST") && path.startsWith("playback/")) return playback(user, path.substring(9));
        Matcher lock = Pattern.compile("locks/([\\w-]+)(/renew)?").matcher(path);
        if (lock.matches()) {
            Object[] held = locks.get(lock.group(1));
            if (held == null || !held[0].equals(user) || (long) held[1] < System.currentTimeMillis()) {
                locks.remove(lock.group(1));
                return Reply.error(404, "LockNotFound");
            }
            locks.remove(lock.group(1));
            if (lock.group(2) == null) return new Reply(204, "application/json", new byte[0]);
            return Reply.json(200, new JSONObject().put("LockId", newLock(user)));
        }
        return Reply.error(404, "NotFound");
    }

    private String newLock(String user) throws Exception {
        String id = UUID.randomUUID().toString();
        locks.put(id, new Object[]{user, System.currentTimeMillis() + DATA.getLong("lockSeconds") * 2000});
        return id;
    }

    // ---- playback and streams -------------------------------------------------------------

    private synchronized Reply playback(String user, String asset) throws Exception {
        JSONObject tile = find(asset);
        if (tile == null) return Reply.error(404, "AssetNotFound");
        locks.values().removeIf(lock -> (long) lock[1] < System.currentTimeMillis());
        long open = locks.values().stream().filter(lock -> lock[0].equals(user)).count() + elsewhere;
        if (open >= DATA.getJSONObject("account").getInt("maxStreams")) return Reply.error(409, "StreamLimit");
        String token = UUID.randomUUID().toString().replace("-", "");
        signed.put(token, new Object[]{asset, System.currentTimeMillis() + 6 * 3_600_000L});
        boolean live = tile.optString("Type").equals("Live");
        JSONArray sources = new JSONArray();
        JSONArray cdns = DATA.getJSONArray("cdns");
        for (int i = 0; i < cdns.length(); i++) {
            String base = "https://stream.kayosports.com.au/" + cdns.getJSONObject(i).getString("name");
            sources.put(new JSONObject().put("ManifestUrl", base + (live ? "/live/" + asset + "/manifest.mpd" : "/vod/" + asset + ".wav"))
                    .put("LaUrl", "https://api.kayosports.com.au/v1/licence/widevine")
                    .put("CdnToken", new JSONObject().put("Name", "hdnts").put("Value", token)));
        }
        return Reply.json(200, new JSONObject().put("PlaybackDetails", sources).put("PlaybackLock",
                new JSONObject().put("LockId", newLock(user)).put("UpdateLockIntervalSeconds", DATA.getInt("lockSeconds"))));
    }

    private Reply stream(Request request) throws Exception {
        Matcher path = Pattern.compile("/([\\w-]+)/(vod|live)/([\\w-]+)(?:\\.wav|/(manifest\\.mpd|subs-en\\.vtt))").matcher(request.path);
        if (!path.matches()) return Reply.error(404, "NotFound");
        JSONArray cdns = DATA.getJSONArray("cdns");
        boolean up = false;
        for (int i = 0; i < cdns.length(); i++)
            if (cdns.getJSONObject(i).getString("name").equals(path.group(1))) up = cdns.getJSONObject(i).getBoolean("up");
        if (!up) return Reply.error(503, "EdgeUnavailable");
        Object[] token = signed.get(request.query.getOrDefault("hdnts", ""));
        if (token == null || !token[0].equals(path.group(3)) || (long) token[1] < System.currentTimeMillis()) return Reply.error(403, "TokenRejected");
        JSONObject tile = find(path.group(3));
        if (tile == null) return Reply.error(404, "NotFound");
        if (path.group(2).equals("live")) {
            Instant start = tile.has("Start") ? Instant.parse(tile.getString("Start")) : Instant.now().minus(1, ChronoUnit.HOURS);
            if ("subs-en.vtt".equals(path.group(4)))
                return Reply.text(200, "text/vtt", "WEBVTT\n\n00:00:00.000 --> 12:00:00.000\n" + tile.getString("Title") + "\n");
            return Reply.text(200, "application/dash+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\""
                    + " availabilityStartTime=\"" + start + "\" publishTime=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\""
                    + " minimumUpdatePeriod=\"PT30S\" timeShiftBufferDepth=\"PT1H\" minBufferTime=\"PT2S\" suggestedPresentationDelay=\"PT10S\">\n"
                    + " <Period id=\"0\" start=\"PT0S\">\n"
                    + "  <AdaptationSet id=\"1\" contentType=\"audio\" mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" lang=\"en\">\n"
                    + "   <Representation id=\"audio\" bandwidth=\"128000\" audioSamplingRate=\"48000\">\n"
                    + "    <SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"0\" initialization=\"audio-init.mp4\" media=\"audio-$Number$.m4s\"/>\n"
                    + "   </Representation>\n  </AdaptationSet>\n"
                    + "  <AdaptationSet id=\"2\" contentType=\"text\" mimeType=\"text/vtt\" lang=\"en\">\n"
                    + "   <Representation id=\"subtitles\" bandwidth=\"1000\"><BaseURL>subs-en.vtt</BaseURL></Representation>\n"
                    + "  </AdaptationSet>\n </Period>\n</MPD>\n");
        }
        long dataLength = Math.max(1, tile.optLong("DurationInMillis") / 1000) * RATE * 2;
        long total = 44 + dataLength;
        long first = 0, last = total - 1;
        String range = request.header("Range");
        if (range != null) {
            Matcher bytes = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (bytes.matches()) {
                first = Long.parseLong(bytes.group(1));
                if (!bytes.group(2).isEmpty()) last = Math.min(last, Long.parseLong(bytes.group(2)));
            }
        }
        if (first > last) return Reply.error(416, "RangeNotSatisfiable");
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (total - 8)).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataLength);
        long from = first, to = last;
        Reply reply = Reply.stream(range == null ? 200 : 206, "audio/wav", to - from + 1, out -> {
            // Every byte after the 44-byte header is zero, so each on-demand stream here is
            // silence whatever the asset, where the real service sends the event's own media.
            byte[] silence = new byte[65536];
            for (long at = from; at <= to; ) {
                if (at < 44) { out.write(header.array(), (int) at, (int) Math.min(44 - at, to - at + 1)); at = Math.min(44, to + 1); continue; }
                int chunk = (int) Math.min(silence.length, to - at + 1);
                out.write(silence, 0, chunk);
                at += chunk;
            }
        });
        reply.headers.put("Accept-Ranges", "bytes");
        if (range != null) reply.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + total);
        return reply;
    }

    // ---- catalogue ------------------------------------------------------------------------

    /** Every tile the catalogue holds now, with its rail and folder in "_rail" and "_folder". */
    private static List<JSONObject> tiles() throws Exception {
        List<JSONObject> tiles = new ArrayList<>();
        Instant now = Instant.now();
        JSONArray folders = DATA.getJSONArray("folders");
        for (int i = 0; i < folders.length(); i++) {
            JSONObject folder = folders.getJSONObject(i);
            tiles.add(new JSONObject().put("Title", folder.getString("Title")).put("Type", "Navigation")
                    .put("NavParams", "Id:" + folder.getString("id") + ";PageType:Hub").put("AssetId", "")
                    .put("Image", art(folder.getString("id"))).put("_rail", folder.getString("rail")).put("_id", folder.getString("id")));
        }
        for (Season.Session session : Season.sessions()) {
            JSONObject race = session.race;
            String prefix = "f1-" + Season.YEAR + "-r" + race.getInt("round") + "-" + session.key.toLowerCase(Locale.ROOT);
            if (session.live(now)) {
                JSONArray live = DATA.getJSONArray("live");
                for (int i = 0; i < live.length(); i++)
                    tiles.add(tile(live.getJSONObject(i), session, prefix + "-live" + i, "Live", session.end.toEpochMilli() - session.start.toEpochMilli()));
            } else if (session.start.isAfter(now)) {
                if (session.race == currentRace(now)) tiles.add(tile(DATA.getJSONObject("upcoming"), session, prefix + "-upcoming", "UpComing", 0));
            } else {
                JSONArray replays = DATA.getJSONArray("replays");
                for (int i = 0; i < replays.length(); i++) {
                    JSONObject template = replays.getJSONObject(i);
                    if (!template.getJSONArray("sessions").toString().contains("\"" + session.key + "\"")) continue;
                    long minutes = template.get("minutes").equals("session") ? (session.end.toEpochMilli() - session.start.toEpochMilli()) / 60_000 : template.getLong("minutes");
                    JSONObject tile = tile(template, session, prefix + "-" + i, template.getString("Type"), minutes * 60_000);
                    if (template.has("Label")) tile.put("Label", template.getString("Label"));
                    tiles.add(tile);
                }
            }
        }
        JSONArray other = DATA.getJSONArray("other");
        for (int i = 0; i < other.length(); i++) tiles.add(new JSONObject(other.getJSONObject(i).toString())
                .put("Image", art(other.getJSONObject(i).getString("AssetId"))).put("_rail", other.getJSONObject(i).getString("rail")));
        return tiles;
    }

    private static JSONObject currentRace(Instant now) {
        for (Season.Session session : Season.sessions()) if (session.key.equals("Race") && session.end.isAfter(now)) return session.race;
        return null;
    }

    private static JSONObject tile(JSONObject template, Season.Session session, String asset, String type, long duration) throws Exception {
        String title = template.getString("Title").replace("{year}", String.valueOf(Season.YEAR))
                .replace("{race}", session.race.getString("raceName").replace(" Grand Prix", "")).replace("{session}", session.name());
        return new JSONObject().put("Title", title).put("AssetId", asset).put("Type", type).put("Start", session.start.toString())
                .put("DurationInMillis", duration).put("Competition", "Formula 1").put("Image", art(asset))
                .put("_rail", template.getString("rail")).put("_folder", template.getString("folder"));
    }

    private static String art(String id) { return "https://images.kayosports.com.au/art/" + id + ".png"; }

    private static JSONObject find(String asset) throws Exception {
        JSONArray channels = DATA.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++)
            if (channels.getJSONObject(i).getString("AssetId").equals(asset)) return channel(channels.getJSONObject(i)).put("Type", "Live");
        for (JSONObject tile : tiles()) if (tile.optString("AssetId").equals(asset) && !tile.optString("Type").equals("UpComing")) return tile;
        return null;
    }

    /** Tiles grouped into rails in the order their rails first appear, without the internal fields. */
    private static JSONArray rails(List<JSONObject> tiles) throws Exception {
        Map<String, JSONArray> rails = new LinkedHashMap<>();
        for (JSONObject tile : tiles) {
            String rail = (String) tile.remove("_rail");
            tile.remove("_folder");
            tile.remove("_id");
            rails.computeIfAbsent(rail, ignored -> new JSONArray()).put(tile);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> rail : rails.entrySet())
            out.put(new JSONObject().put("Title", rail.getKey()).put("Id", normal(rail.getKey()).replace(' ', '-')).put("Tiles", rail.getValue()));
        return out;
    }

    /** The front page: the folders, what is live, and the trending tiles of every sport. */
    private static JSONArray front() throws Exception {
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject tile : tiles()) {
            if (tile.optString("Type").equals("Navigation")) shown.add(tile);
            else if (tile.optString("Type").equals("Live")) shown.add(tile.put("_rail", "Live now"));
            else if (tile.optString("_rail").equals("Trending")) shown.add(tile);
        }
        return rails(shown);
    }

    /** Tiles whose titles hold every word of the query (a word may begin a longer one; f1 and formula 1 are alike). */
    private static JSONArray search(String query) throws Exception {
        String[] wanted = normal(query).split(" ");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject tile : tiles()) {
            String title = " " + normal(tile.getString("Title")) + " ";
            if (title.contains(" formula 1 ")) title += "f1 ";
            if (title.contains(" f1 ")) title += "formula 1 ";
            boolean all = true;
            for (String word : wanted) all &= word.isEmpty() || title.contains(" " + word);
            if (all) found.add(tile);
        }
        return rails(found);
    }

    private static JSONArray page(String params) throws Exception {
        Matcher id = Pattern.compile("(?:^|;)Id:([\\w-]+)").matcher(params);
        List<JSONObject> found = new ArrayList<>();
        if (id.find()) for (JSONObject tile : tiles()) if (id.group(1).equals(tile.optString("_folder"))) found.add(tile);
        return rails(found);
    }

    static String normal(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Linear channels with the programme on now, next and later placed around the current time. */
    private static JSONArray channels() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray channels = DATA.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) out.put(channel(channels.getJSONObject(i)));
        return out;
    }

    private static JSONObject channel(JSONObject data) throws Exception {
        Instant now = Instant.now();
        JSONObject schedule = new JSONObject();
        JSONObject channel = new JSONObject().put("AssetId", data.getString("AssetId")).put("Title", data.getString("Title"))
                .put("Image", art(data.getString("AssetId"))).put("LinearSchedule", schedule);
        if (data.opt("programme") instanceof JSONObject) {
            Instant start = now.truncatedTo(ChronoUnit.HOURS);
            schedule.put("Now", new JSONObject(data.getJSONObject("programme").toString()).put("Start", start.toString())
                    .put("End", start.plus(2, ChronoUnit.HOURS).toString()));
            return channel;
        }
        JSONArray later = new JSONArray();
        for (Season.Session session : Season.sessions()) {
            if (!session.end.isAfter(now)) continue;
            JSONObject programme = new JSONObject().put("Title", "Formula 1 " + Season.YEAR + " " + session.race.getString("raceName"))
                    .put("EpisodeTitle", session.name()).put("Genre", new JSONArray().put(new JSONObject().put("name", "Motor Sport")))
                    .put("Start", session.start.toString()).put("End", session.end.toString());
            if (session.live(now)) { schedule.put("Now", programme); channel.put("Start", session.start.toString()); }
            else if (!schedule.has("Next")) schedule.put("Next", programme);
            else later.put(programme);
        }
        return channel.put("Title", data.getString("Title")).put("LinearSchedule", schedule.put("Later", later));
    }

    // ---- artwork --------------------------------------------------------------------------

    /** A 16:9 card in the colour of the asset's kind: live red, replays green, short cuts amber, folders blue. */
    private Reply artwork(Request request) throws Exception {
        Matcher path = Pattern.compile("/art/([\\w-]+)\\.png").matcher(request.path);
        if (!path.matches()) return Reply.error(404, "NotFound");
        String id = path.group(1);
        int colour = id.contains("live") || id.startsWith("channel") ? 0xC8323C : id.startsWith("f1-20") && id.matches(".*-[2-4]$") ? 0xD99A2B
                : id.startsWith("f1-20") ? 0x2E8B57 : id.startsWith("f1") ? 0x2F6FB5 : 0x6B6F76;
        return new Reply(200, "image/png", png(160, 90, colour));
    }

    static byte[] png(int width, int height, int rgb) throws Exception {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            rows.write(0);
            for (int x = 0; x < width; x++) { rows.write(rgb >> 16); rows.write(rgb >> 8 & 0xFF); rows.write(rgb & 0xFF); }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
