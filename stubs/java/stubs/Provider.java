// Stand-in for the IPTV providers behind the user's lists: Xtream Codes player_api.php, xmltv.php, get.php,
// the live/movie/series/timeshift stream paths, and a plain M3U file with catch-up, header and DRM options.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Provider stand-in. Every answer is computed from {@code <dataDir>/provider.json}: accounts (user, password,
 * expiry in hours from now), live/movie/series categories, channels, programme guides, movies and series.
 *
 * <p>Xtream: {@code /player_api.php?username&password[&action]}, {@code /xmltv.php}, {@code /get.php}
 * (M3U of the same channels and movies) and {@code /live|movie|series/{user}/{pass}/{id}.{ext}},
 * {@code /timeshift/{user}/{pass}/{minutes}/{yyyy-MM-dd:HH-mm}/{id}.ts}. Wrong credentials give
 * {@code {"user_info":{"auth":0}}} on player_api and 401 elsewhere; an expired line's streams give 403.
 * Plain M3U: {@code /kanali.m3u} with guide {@code /epg.xml}; its streams are {@code /play/{id}/...} and take
 * the catch-up forms m3uCatchupUrl builds (utc/start query, {@code index-START-DUR.m3u8},
 * {@code timeshift_abs-START.ts}).
 *
 * <p>Streams are silent MPEG-2 layer III audio made here (progressive, or HLS when the path ends in .m3u8,
 * segments under {@code /media/}); decoding is the device's part. An item with {@code "fail": 404|403|5xx}
 * answers that status, {@code "fail": "drop"} cuts the connection halfway; on /play an item with
 * {@code headers} answers 403 unless the request carries them.
 */
public class Provider extends StandInServer {
    private static final int LIVE_SECONDS = 60;
    private static final int SEGMENT_SECONDS = 6;
    private static final DateTimeFormatter XTREAM_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter SHIFT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm");
    private static final Pattern PLAY_ARCHIVE = Pattern.compile("-(\\d{9,})-(\\d+)\\.m3u8|timeshift_abs-(\\d{9,})\\.ts");

    private final JsonObject data;
    private final long loadedAt = now();

    private record Show(String title, String desc, long start, long stop) {}

    public Provider(int port, Path dataDir) throws IOException {
        super(port);
        data = JsonParser.parseString(Files.readString(dataDir.resolve("provider.json"))).getAsJsonObject();
    }

    @Override
    protected void handle(Call c) throws IOException {
        Map<String, String> q = c.query;
        JsonObject account = account(q.get("username"), q.get("password"));
        switch (c.at(0)) {
            case "player_api.php" -> playerApi(c, account);
            case "xmltv.php", "get.php" -> {
                if (account == null) c.text(401, "text/plain", "Pogrešan korisnik ili lozinka.");
                else if (c.at(0).equals("get.php")) c.text(200, "audio/x-mpegurl", m3u(account, q.get("output")));
                else c.text(200, "application/xml", xmltv());
            }
            case "kanali.m3u" -> c.text(200, "audio/x-mpegurl", m3u(null, null));
            case "epg.xml" -> c.text(200, "application/xml", xmltv());
            case "live", "movie", "series", "timeshift" -> xtreamStream(c);
            case "play" -> playStream(c);
            case "media" -> mp3(c, SEGMENT_SECONDS, false);
            case "logo" -> logo(c);
            case "" -> c.text(200, "text/html", "<!doctype html><meta charset=utf-8><title>Provajder</title>"
                + "<p>Zamjena IPTV provajdera: produženje linije ovdje nije moguće.</p>");
            default -> c.text(404, "text/plain", "Nije pronađeno.");
        }
    }

    private JsonObject account(String user, String pass) {
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("username").getAsString().equals(user) && a.get("password").getAsString().equals(pass)) return a;
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Line expiry in Unix seconds: expiresInHours counted from when the data was loaded. */
    private long expiry(JsonObject account) {
        return loadedAt + account.get("expiresInHours").getAsLong() * 3600;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private JsonArray list(String key) {
        return data.getAsJsonArray(key);
    }

    private JsonObject find(String key, String id) {
        for (JsonElement e : list(key)) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject episode(String id) {
        for (JsonElement s : list("series")) {
            for (Map.Entry<String, JsonElement> season : s.getAsJsonObject().getAsJsonObject("seasons").entrySet()) {
                for (JsonElement e : season.getValue().getAsJsonArray()) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String categoryName(String categoriesKey, String id) {
        JsonObject category = find(categoriesKey, id);
        return category == null ? "Ostalo" : str(category, "name");
    }

    private String logoUrl(String id) {
        return baseUrl() + "/logo/" + id + ".png";
    }

    // ---- Xtream player_api.php ----

    private void playerApi(Call c, JsonObject account) throws IOException {
        JsonObject out = new JsonObject();
        JsonObject user = new JsonObject();
        if (account == null) {
            user.addProperty("auth", 0);
            out.add("user_info", user);
            c.json(200, out);
            return;
        }
        String action = c.query.get("action");
        if (action == null) {
            long exp = expiry(account);
            user.addProperty("username", str(account, "username"));
            user.addProperty("auth", 1);
            user.addProperty("status", exp > now() ? "Active" : "Expired");
            user.addProperty("exp_date", String.valueOf(exp));
            out.add("user_info", user);
            c.json(200, out);
            return;
        }
        c.json(200, switch (action) {
            case "get_live_categories" -> categories("liveCategories");
            case "get_vod_categories" -> categories("movieCategories");
            case "get_series_categories" -> categories("seriesCategories");
            case "get_live_streams" -> liveStreams();
            case "get_vod_streams" -> vodStreams();
            case "get_series" -> seriesList();
            case "get_vod_info" -> vodInfo(c.query.get("vod_id"));
            case "get_series_info" -> seriesInfo(c.query.get("series_id"));
            case "get_short_epg", "get_simple_data_table" -> epg(c.query.get("stream_id"),
                action.equals("get_short_epg") ? Integer.parseInt(c.query.getOrDefault("limit", "4")) : -1);
            default -> new JsonArray();
        });
    }

    private JsonArray categories(String key) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list(key)) {
            JsonObject cat = new JsonObject();
            cat.addProperty("category_id", str(e.getAsJsonObject(), "id"));
            cat.addProperty("category_name", str(e.getAsJsonObject(), "name"));
            cat.addProperty("parent_id", 0);
            out.add(cat);
        }
        return out;
    }

    private JsonArray liveStreams() {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("channels")) {
            JsonObject ch = e.getAsJsonObject(), o = new JsonObject();
            String id = str(ch, "id");
            o.addProperty("num", out.size() + 1);
            o.addProperty("name", str(ch, "name"));
            o.addProperty("stream_type", "live");
            o.addProperty("stream_id", ch.get("id").getAsInt());
            o.addProperty("stream_icon", logoUrl(id));
            o.addProperty("epg_channel_id", str(ch, "epg"));
            // The added date is fixed at thirty days before the request for every channel, unlike
            // a real line, where it is the time the channel was added.
            o.addProperty("added", String.valueOf(now() - 30 * 86400));
            o.addProperty("category_id", str(ch, "category"));
            o.addProperty("tv_archive", num(ch, "archiveDays") > 0 ? 1 : 0);
            o.addProperty("tv_archive_duration", num(ch, "archiveDays"));
            out.add(o);
        }
        return out;
    }

    private JsonArray vodStreams() {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("movies")) {
            JsonObject m = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("num", out.size() + 1);
            o.addProperty("name", str(m, "name"));
            o.addProperty("stream_type", "movie");
            o.addProperty("stream_id", m.get("id").getAsInt());
            o.addProperty("stream_icon", logoUrl(str(m, "id")));
            o.addProperty("rating", str(m, "rating"));
            o.addProperty("added", String.valueOf(now() - num(m, "addedDaysAgo") * 86400L));
            o.addProperty("category_id", str(m, "category"));
            o.addProperty("container_extension", str(m, "ext"));
            out.add(o);
        }
        return out;
    }

    private JsonArray seriesList() {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("series")) {
            JsonObject s = e.getAsJsonObject(), o = seriesFields(s);
            o.addProperty("num", out.size() + 1);
            o.addProperty("series_id", s.get("id").getAsInt());
            o.addProperty("last_modified", String.valueOf(now() - num(s, "addedDaysAgo") * 86400L));
            o.addProperty("category_id", str(s, "category"));
            out.add(o);
        }
        return out;
    }

    private JsonObject seriesFields(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("name", str(s, "name"));
        o.addProperty("cover", logoUrl(str(s, "id")));
        o.addProperty("plot", str(s, "plot"));
        o.addProperty("genre", str(s, "genre"));
        o.addProperty("releaseDate", str(s, "year") + "-01-01");
        o.addProperty("rating", str(s, "rating"));
        return o;
    }

    private JsonElement vodInfo(String id) {
        JsonObject m = id == null ? null : find("movies", id);
        if (m == null) return new JsonArray();
        JsonObject info = new JsonObject(), movie = new JsonObject(), out = new JsonObject();
        info.addProperty("name", str(m, "name"));
        info.addProperty("plot", str(m, "plot"));
        info.addProperty("releasedate", str(m, "year") + "-01-01");
        info.addProperty("rating", str(m, "rating"));
        info.addProperty("genre", str(m, "genre"));
        info.addProperty("duration", clock(num(m, "minutes")));
        info.addProperty("movie_image", logoUrl(id));
        movie.addProperty("stream_id", m.get("id").getAsInt());
        movie.addProperty("name", str(m, "name"));
        movie.addProperty("container_extension", str(m, "ext"));
        out.add("info", info);
        out.add("movie_data", movie);
        return out;
    }

    private JsonElement seriesInfo(String id) {
        JsonObject s = id == null ? null : find("series", id);
        if (s == null) return new JsonArray();
        JsonObject episodes = new JsonObject(), out = new JsonObject();
        for (Map.Entry<String, JsonElement> season : s.getAsJsonObject("seasons").entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement e : season.getValue().getAsJsonArray()) {
                JsonObject ep = e.getAsJsonObject(), o = new JsonObject(), info = new JsonObject();
                o.addProperty("id", str(ep, "id"));
                o.addProperty("episode_num", list.size() + 1);
                o.addProperty("title", str(ep, "title"));
                o.addProperty("container_extension", str(ep, "ext"));
                o.addProperty("season", Integer.parseInt(season.getKey()));
                info.addProperty("duration", clock(num(ep, "minutes")));
                o.add("info", info);
                list.add(o);
            }
            episodes.add(season.getKey(), list);
        }
        out.add("info", seriesFields(s));
        out.add("episodes", episodes);
        return out;
    }

    private static String clock(int minutes) {
        return String.format("%02d:%02d:00", minutes / 60, minutes % 60);
    }

    // ---- programme guide ----

    private List<Show> shows(JsonObject ch, long from, long to) {
        List<Show> out = new ArrayList<>();
        if (!ch.has("guide")) return out;
        JsonArray guide = data.getAsJsonObject("guides").getAsJsonArray(str(ch, "guide"));
        long cycle = 0;
        for (JsonElement e : guide) cycle += num(e.getAsJsonObject(), "min") * 60L;
        for (long t = Math.floorDiv(from, cycle) * cycle; t < to; ) {
            for (JsonElement e : guide) {
                JsonObject p = e.getAsJsonObject();
                long end = t + num(p, "min") * 60L;
                if (end > from && t < to) out.add(new Show(str(p, "title"), str(p, "desc"), t, end));
                t = end;
            }
        }
        return out;
    }

    private static boolean archived(JsonObject ch, long startSec) {
        int days = num(ch, "archiveDays");
        return days > 0 && startSec >= now() - days * 86400L - 3600 && startSec <= now();
    }

    private JsonElement epg(String streamId, int limit) {
        JsonObject ch = streamId == null ? null : find("channels", streamId);
        JsonArray listings = new JsonArray();
        if (ch != null) {
            long now = now();
            long from = limit >= 0 ? now : now - Math.max(1, num(ch, "archiveDays")) * 86400L;
            for (Show s : shows(ch, from, now + 86400)) {
                if (limit >= 0 && listings.size() >= limit) break;
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(s.start()));
                o.addProperty("epg_id", str(ch, "id"));
                o.addProperty("title", base64(s.title()));
                o.addProperty("lang", "bs");
                o.addProperty("start", utc(s.start(), XTREAM_TIME));
                o.addProperty("end", utc(s.stop(), XTREAM_TIME));
                o.addProperty("description", base64(s.desc()));
                o.addProperty("channel_id", str(ch, "epg"));
                o.addProperty("start_timestamp", String.valueOf(s.start()));
                o.addProperty("stop_timestamp", String.valueOf(s.stop()));
                o.addProperty("now_playing", s.start() <= now && now < s.stop() ? 1 : 0);
                o.addProperty("has_archive", s.stop() <= now && archived(ch, s.start()) ? 1 : 0);
                listings.add(o);
            }
        }
        JsonObject out = new JsonObject();
        out.add("epg_listings", listings);
        return out;
    }

    private String xmltv() {
        int days = 1;
        for (JsonElement e : list("channels")) days = Math.max(days, num(e.getAsJsonObject(), "archiveDays"));
        StringBuilder channels = new StringBuilder(), programmes = new StringBuilder();
        for (JsonElement e : list("channels")) {
            JsonObject ch = e.getAsJsonObject();
            if (!ch.has("epg")) continue;
            channels.append("<channel id=\"").append(xml(str(ch, "epg"))).append("\"><display-name>")
                .append(xml(str(ch, "name"))).append("</display-name><icon src=\"").append(logoUrl(str(ch, "id")))
                .append("\"/></channel>\n");
            for (Show s : shows(ch, now() - days * 86400L, now() + 86400)) {
                programmes.append("<programme start=\"").append(utc(s.start(), XMLTV_TIME)).append(" +0000\" stop=\"")
                    .append(utc(s.stop(), XMLTV_TIME)).append(" +0000\" channel=\"").append(xml(str(ch, "epg")))
                    .append("\"><title lang=\"bs\">").append(xml(s.title())).append("</title><desc lang=\"bs\">")
                    .append(xml(s.desc())).append("</desc></programme>\n");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"TalleVo provider stand-in\">\n"
            + channels + programmes + "</tv>\n";
    }

    // ---- M3U ----

    /** get.php (account given: Xtream stream paths, catchup="xc") or the plain file (/play paths, own catch-up). */
    private String m3u(JsonObject account, String output) {
        String base = baseUrl();
        String creds = account == null ? null
            : enc(str(account, "username")) + "/" + enc(str(account, "password"));
        StringBuilder m = new StringBuilder("#EXTM3U url-tvg=\"").append(account == null ? base + "/epg.xml"
            : base + "/xmltv.php?username=" + enc(str(account, "username")) + "&password=" + enc(str(account, "password")))
            .append("\"\n");
        int number = 0;
        for (JsonElement e : list("channels")) {
            JsonObject ch = e.getAsJsonObject();
            String id = str(ch, "id");
            int days = num(ch, "archiveDays");
            StringBuilder attrs = new StringBuilder();
            if (ch.has("epg")) attrs.append(" tvg-id=\"").append(str(ch, "epg")).append('"');
            attrs.append(" tvg-name=\"").append(str(ch, "name")).append("\" tvg-logo=\"").append(logoUrl(id))
                .append("\" tvg-chno=\"").append(++number).append("\" group-title=\"")
                .append(categoryName("liveCategories", str(ch, "category"))).append('"');
            String mode = account != null ? (days > 0 ? "xc" : null) : str(ch, "catchup");
            if (mode != null) {
                attrs.append(" catchup=\"").append(mode).append("\" catchup-days=\"").append(days).append('"');
                String source = account == null ? str(ch, "catchupSource") : null;
                if (source != null) attrs.append(" catchup-source=\"").append(source.startsWith("/") ? base + source : source).append('"');
            }
            m.append("#EXTINF:-1").append(attrs).append(',').append(str(ch, "name")).append('\n');
            if (ch.has("drm")) {
                JsonObject drm = ch.getAsJsonObject("drm");
                m.append("#KODIPROP:inputstream.adaptive.manifest_type=hls\n")
                    .append("#KODIPROP:inputstream.adaptive.license_type=").append(str(drm, "type")).append('\n')
                    .append("#KODIPROP:inputstream.adaptive.license_key=").append(str(drm, "key")).append('\n');
            }
            StringBuilder pipe = new StringBuilder();
            if (ch.has("headers")) {
                for (Map.Entry<String, JsonElement> h : ch.getAsJsonObject("headers").entrySet()) {
                    if (ch.has("pipeHeaders")) {
                        pipe.append(pipe.length() == 0 ? "|" : "&").append(h.getKey()).append('=').append(enc(h.getValue().getAsString()));
                    } else {
                        String option = h.getKey().equals("User-Agent") ? "http-user-agent"
                            : h.getKey().equals("Referer") ? "http-referrer" : "http-" + h.getKey().toLowerCase();
                        m.append("#EXTVLCOPT:").append(option).append('=').append(h.getValue().getAsString()).append('\n');
                    }
                }
            }
            m.append(account != null
                ? base + "/live/" + creds + "/" + id + ("m3u8".equals(output) || "hls".equals(output) ? ".m3u8" : ".ts")
                : base + "/play/" + id + (ch.has("mpegts") ? "/mpegts" : "/index.m3u8")).append(pipe).append('\n');
        }
        for (JsonElement e : list("movies")) {
            JsonObject mv = e.getAsJsonObject();
            m.append("#EXTINF:-1 tvg-logo=\"").append(logoUrl(str(mv, "id"))).append("\" group-title=\"Filmovi: ")
                .append(categoryName("movieCategories", str(mv, "category"))).append("\",").append(str(mv, "name")).append('\n')
                .append(account != null ? base + "/movie/" + creds + "/" : base + "/play/")
                .append(str(mv, "id")).append(account != null ? "." : "/film.").append(str(mv, "ext")).append('\n');
        }
        return m.toString();
    }

    // ---- streams ----

    private void xtreamStream(Call c) throws IOException {
        boolean shift = c.at(0).equals("timeshift");
        if (c.path.size() != (shift ? 6 : 4)) {
            c.text(404, "text/plain", "Nije pronađeno.");
            return;
        }
        JsonObject account = account(c.at(1), c.at(2));
        if (account == null || expiry(account) <= now()) {
            c.text(account == null ? 401 : 403, "text/plain", account == null ? "Pogrešni podaci." : "Linija je istekla.");
            return;
        }
        String file = c.at(c.path.size() - 1);
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "ts" : file.substring(dot + 1);
        JsonObject item = switch (c.at(0)) {
            case "movie" -> find("movies", id);
            case "series" -> episode(id);
            default -> find("channels", id);
        };
        long seconds = item == null ? 0 : c.at(0).equals("live") ? LIVE_SECONDS : num(item, "minutes") * 60L;
        if (item != null && shift) {
            try {
                long start = LocalDateTime.parse(c.at(4), SHIFT_TIME).toEpochSecond(ZoneOffset.UTC);
                seconds = Long.parseLong(c.at(3)) * 60;
                if (!archived(item, start)) item = null;
            } catch (RuntimeException e) {
                item = null;
            }
        }
        serve(c, item, ext, seconds, c.at(0).equals("live"), false);
    }

    private void playStream(Call c) throws IOException {
        JsonObject item = find("channels", c.at(1));
        boolean movie = item == null;
        if (movie) item = find("movies", c.at(1));
        String file = c.at(2);
        String ext = file.equals("mpegts") ? "ts" : file.substring(file.lastIndexOf('.') + 1);
        Matcher m = PLAY_ARCHIVE.matcher(file);
        boolean named = m.find();
        String start = c.query.getOrDefault("utc", c.query.get("start"));
        if (start == null && named) start = m.group(1) != null ? m.group(1) : m.group(3);
        long seconds = item == null ? 0 : movie ? num(item, "minutes") * 60L : LIVE_SECONDS;
        if (item != null && start != null) {
            try {
                long from = Long.parseLong(start);
                String dur = c.query.getOrDefault("duration", named ? m.group(2) : null);
                seconds = dur != null ? Long.parseLong(dur) : Math.min(3 * 3600, Math.max(60, now() - from));
                if (movie || !archived(item, from)) item = null;
            } catch (RuntimeException e) {
                item = null;
            }
        }
        serve(c, item, ext, seconds, !movie && start == null, true);
    }

    /** @param checkHeaders whether the item's headers are required (the plain M3U's /play server only) */
    private void serve(Call c, JsonObject item, String ext, long seconds, boolean live, boolean checkHeaders)
            throws IOException {
        if (item == null) {
            c.text(404, "text/plain", "Nije pronađeno.");
            return;
        }
        String fail = str(item, "fail");
        if (fail != null && !fail.equals("drop")) {
            c.text(Integer.parseInt(fail), "text/plain", "Greška provajdera " + fail + ".");
            return;
        }
        if (checkHeaders && item.has("headers")) {
            for (Map.Entry<String, JsonElement> h : item.getAsJsonObject("headers").entrySet()) {
                if (!h.getValue().getAsString().equals(c.header(h.getKey()))) {
                    c.text(403, "text/plain", "Nedostaje zaglavlje " + h.getKey() + ".");
                    return;
                }
            }
        }
        if (!ext.equals("m3u8")) {
            mp3(c, seconds, fail != null);
            return;
        }
        StringBuilder hls = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
        long first = live ? now() / SEGMENT_SECONDS : 0;
        long count = live ? 3 : Math.max(1, (seconds + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS);
        hls.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n').append(live ? "" : "#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long i = first; i < first + count; i++) {
            hls.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n/media/").append(i).append(".mp3\n");
        }
        c.text(200, "application/vnd.apple.mpegurl", hls.append(live ? "" : "#EXT-X-ENDLIST\n").toString());
    }

    /**
     * Silent audio: frames of MPEG-2 layer III, 8 kbit/s, 24 kHz, mono (24 bytes, 24 ms each), header
     * FF F3 14 C0 and an all-zero body (no main data decodes to silence). With drop, only half is sent.
     */
    private static void mp3(Call c, long seconds, boolean drop) throws IOException {
        // A real provider's live channel sends without end, and its .ts or /mpegts path gives an
        // MPEG transport stream; here each of these gives MP3 frames labelled audio/mpeg, and a
        // live request is cut at LIVE_SECONDS, so it lasts 60 seconds (2500 frames of 24 bytes)
        // before the body ends.
        long frames = Math.max(1, seconds * 1000 / 24);
        byte[] chunk = new byte[24 * 250];
        for (int i = 0; i < chunk.length; i += 24) {
            chunk[i] = (byte) 0xFF;
            chunk[i + 1] = (byte) 0xF3;
            chunk[i + 2] = 0x14;
            chunk[i + 3] = (byte) 0xC0;
        }
        c.ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        c.ex.sendResponseHeaders(200, frames * 24);
        OutputStream out = c.ex.getResponseBody();
        for (long left = drop ? frames / 2 : frames; left > 0; left -= 250) {
            out.write(chunk, 0, (int) Math.min(250, left) * 24);
        }
        // Closing short of the declared length makes the server drop the connection (IOException).
        out.close();
    }

    private void logo(Call c) throws IOException {
        String id = c.at(1).replace(".png", "");
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        // A real provider's stream_icon points at the channel's or title's own picture; here each
        // logo is a plain 96 by 96 square in one colour taken from the id's hash, so any id, even
        // an unknown one, gets an image with status 200.
        int rgb = Color.HSBtoRGB((id.hashCode() % 360) / 360f, 0.5f, 0.8f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        c.send(200, "image/png", png.toByteArray());
    }

    private static String utc(long sec, DateTimeFormatter format) {
        return format.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(sec), ZoneOffset.UTC));
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
