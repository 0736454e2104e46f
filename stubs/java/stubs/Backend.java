// Stand-in for the app's backend (NorApi's /api/... calls, /static/nor-iptv-update.json and the APK it names,
// and the phone-side pairing page). Its subscription answer is a billing stand-in: always unpaid (402).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: pairing, the account's lists and their sources, category prefs, category and problem
 * reports, app info and app updates, all in memory.
 *
 * <p>Pairing: {@code POST /api/tv/pairings} gives a code that expires after 15 minutes ({@link #now()}).
 * Its pairUrl, {@code GET /pair/{code}}, is the phone side: an HTML form whose {@code POST /pair/{code}}
 * (application/x-www-form-urlencoded) takes the fields {@code name}; {@code m3u_url} or {@code m3u_text};
 * or {@code xtream_host}, {@code xtream_user}, {@code xtream_pass}; and optionally {@code epg_url}. Saving
 * stores the list on the account of the pairing's installation id and pairs the device; the answer carries
 * the new list's id in the header {@code X-Playlist-Id}. The TV's next poll gets the access token once.
 *
 * <p>Billing stand-in: {@link #isPaid(String)} returns false, so {@code /api/tv/status}, {@code
 * /api/playlists} and {@code /api/playlists/{id}/source} answer HTTP 402. There is no setting, flag, start
 * option or endpoint that changes this; only test code may, by subclassing:
 * {@code new Backend(0, dir, providerUrl) { @Override protected boolean isPaid(String token) { return true; } }}.
 *
 * <p>Updates: only when {@code <dataDir>/releases/release.json} ({@code {"versionCode": 31, "versionName":
 * "1.9.3", "apk": "file.apk"}}) and that APK file next to it exist; otherwise the update JSON is 404.
 */
public class Backend extends StandInServer {
    static final long CODE_LIFETIME_MILLIS = 15 * 60_000L;
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** A pairing started by a TV; accessToken is set when the phone side saves a list. */
    public record Pairing(String id, String pollToken, String code, String installationId, long createdAt,
                          String accessToken, boolean delivered) {}

    /** A category or problem report as received, with the installation id of the reporting account. */
    public record Received(String installationId, JsonObject body) {}

    private record Playlist(String id, String name, String kind, JsonObject source, String epgUrl) {}

    private static final class Account {
        final List<Playlist> playlists = new ArrayList<>();
        final JsonObject lists = new JsonObject();
        String pinSalt = "", pinHash = "";
    }

    private final Path dataDir;
    private final String providerBaseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pairing> pairings = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Received> reports = new ArrayList<>();
    private final List<Received> categoryReports = new ArrayList<>();
    private String lastPairingId;
    private long clockShift;
    private int playlistCounter;

    /**
     * @param dataDir folder that may hold {@code releases/}
     * @param providerBaseUrl the provider stand-in's address, named in the status' providerLinks; may be null
     */
    public Backend(int port, Path dataDir, String providerBaseUrl) {
        super(port);
        this.dataDir = dataDir;
        this.providerBaseUrl = providerBaseUrl;
    }

    /** Billing stand-in: never paid. Only a test subclass may override this. */
    protected boolean isPaid(String accessToken) {
        return false;
    }

    /** The backend's clock, used for code expiry; see {@link #advanceClock(long)}. */
    protected long now() {
        return System.currentTimeMillis() + clockShift;
    }

    /** Moves the backend's clock forward, for example 16 minutes to let pending codes expire. */
    public synchronized void advanceClock(long millis) {
        clockShift += millis;
    }

    /** The newest pairing's phone-side page, which tests POST the list form to; null before any pairing. */
    public synchronized String lastPairUrl() {
        return lastPairingId == null ? null : pairUrl(pairings.get(lastPairingId).code());
    }

    public synchronized List<Received> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<Received> categoryReports() {
        return new ArrayList<>(categoryReports);
    }

    /** Drops every access token (as removing the TV on the portal would); the TV then gets 401. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    /**
     * Sets the category arrangement the portal would store for the list named {@code listName} on the
     * account of {@code installationId}; kind is live, movies or series.
     */
    public synchronized void setKindPrefs(String installationId, String listName, String kind,
                                          Collection<String> hidden, List<String> order,
                                          Collection<String> locked, boolean lockAdult) {
        Account account = accounts.get(installationId);
        Playlist list = account == null ? null
            : account.playlists.stream().filter(p -> p.name().equals(listName)).findFirst().orElse(null);
        if (list == null) throw new IllegalArgumentException("No list " + listName + " for " + installationId);
        JsonObject prefs = new JsonObject();
        prefs.add("hidden", array(hidden));
        prefs.add("order", array(order));
        prefs.add("locked", array(locked));
        prefs.addProperty("lockAdult", lockAdult);
        if (!account.lists.has(list.id())) account.lists.add(list.id(), new JsonObject());
        account.lists.getAsJsonObject(list.id()).add(kind, prefs);
    }

    /** Sets the account's parental PIN as the portal would: a random salt and SHA-256 of "salt:pin". */
    public synchronized void setPin(String installationId, String pin) {
        Account account = accounts.computeIfAbsent(installationId, k -> new Account());
        account.pinSalt = hex(8);
        account.pinHash = sha256(account.pinSalt + ":" + pin);
    }

    @Override
    protected void handle(Call c) throws IOException {
        String p = "/" + String.join("/", c.path);
        if (c.method.equals("POST") && p.equals("/api/tv/pairings")) {
            createPairing(c);
        } else if (c.method.equals("GET") && c.path.size() == 4 && p.startsWith("/api/tv/pairings/")) {
            pollPairing(c, c.at(3));
        } else if (c.at(0).equals("pair") && c.path.size() == 2) {
            pairPage(c, c.at(1));
        } else if (p.equals("/pay")) {
            c.text(200, "text/html", "<!doctype html><meta charset=utf-8><title>Plaćanje</title>"
                + "<p>Plaćanje pristupa (zamjena za naplatu): ovdje se ne može platiti.</p>");
        } else if (p.equals("/api/app-info")) {
            JsonObject info = new JsonObject();
            info.addProperty("appPaymentUrl", baseUrl() + "/pay");
            c.json(200, info);
        } else if (p.startsWith("/static/")) {
            staticFile(c);
        } else if (p.startsWith("/api/")) {
            api(c, p);
        } else {
            c.json(404, detail("Nije pronađeno."));
        }
    }

    private void api(Call c, String p) throws IOException {
        String auth = c.header("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String installationId;
        Account account;
        synchronized (this) {
            installationId = token == null ? null : tokens.get(token);
            account = installationId == null ? null : accounts.get(installationId);
        }
        if (account == null) {
            c.json(401, detail("TV nije povezan sa nalogom."));
            return;
        }
        boolean gated = p.equals("/api/tv/status") || p.startsWith("/api/playlists");
        if (gated && !isPaid(token)) {
            c.json(402, detail("Pretplata je istekla. Platite pristup da nastavite gledanje."));
            return;
        }
        synchronized (this) {
            if (p.equals("/api/tv/status")) {
                JsonObject status = new JsonObject();
                status.addProperty("accessUntil", Instant.ofEpochMilli(now()).plus(30, ChronoUnit.DAYS)
                    .truncatedTo(ChronoUnit.SECONDS).toString());
                status.addProperty("appPaymentUrl", baseUrl() + "/pay");
                // Problem reports are switched on for this account, so the app sends them.
                status.addProperty("diagnostics", true);
                JsonArray links = new JsonArray();
                if (providerBaseUrl != null) {
                    JsonObject link = new JsonObject();
                    link.addProperty("name", "Provajder (zamjena)");
                    link.addProperty("host", URI.create(providerBaseUrl).getHost());
                    link.addProperty("url", providerBaseUrl + "/");
                    links.add(link);
                }
                status.add("providerLinks", links);
                c.json(200, status);
            } else if (p.equals("/api/playlists")) {
                JsonArray out = new JsonArray();
                for (Playlist list : account.playlists) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", list.id());
                    o.addProperty("name", list.name());
                    o.addProperty("kind", list.kind());
                    if (list.epgUrl() != null) o.add("epgUrls", array(List.of(list.epgUrl())));
                    out.add(o);
                }
                c.json(200, out);
            } else if (c.path.size() == 4 && c.at(1).equals("playlists") && c.at(3).equals("source")) {
                Playlist list = account.playlists.stream().filter(l -> l.id().equals(c.at(2))).findFirst().orElse(null);
                if (list == null) {
                    c.json(404, detail("Lista nije pronađena."));
                    return;
                }
                JsonObject o = new JsonObject();
                o.add("source", list.source());
                c.json(200, o);
            } else if (p.equals("/api/tv/category-prefs")) {
                JsonObject o = new JsonObject();
                o.add("lists", account.lists);
                o.addProperty("pinSalt", account.pinSalt);
                o.addProperty("pinHash", account.pinHash);
                c.json(200, o);
            } else if (p.equals("/api/tv/categories") || p.equals("/api/tv/reports")) {
                JsonObject body;
                try {
                    body = JsonParser.parseString(c.body()).getAsJsonObject();
                } catch (RuntimeException e) {
                    c.json(400, detail("Neispravan zahtjev."));
                    return;
                }
                (p.endsWith("categories") ? categoryReports : reports).add(new Received(installationId, body));
                JsonObject ok = new JsonObject();
                ok.addProperty("ok", true);
                c.json(200, ok);
            } else {
                c.json(404, detail("Nije pronađeno."));
            }
        }
    }

    private synchronized void createPairing(Call c) throws IOException {
        String installationId;
        try {
            installationId = JsonParser.parseString(c.body()).getAsJsonObject().get("installation_id").getAsString();
        } catch (RuntimeException e) {
            c.json(400, detail("Nedostaje installation_id."));
            return;
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
        Pairing pairing = new Pairing(hex(8), hex(16), code.toString(), installationId, now(), null, false);
        pairings.put(pairing.id(), pairing);
        lastPairingId = pairing.id();
        JsonObject o = new JsonObject();
        o.addProperty("pairingId", pairing.id());
        o.addProperty("pollToken", pairing.pollToken());
        o.addProperty("code", pairing.code());
        o.addProperty("pairUrl", pairUrl(pairing.code()));
        c.json(200, o);
    }

    private synchronized void pollPairing(Call c, String id) throws IOException {
        Pairing pairing = pairings.get(id);
        if (pairing == null) {
            c.json(404, detail("Povezivanje nije pronađeno."));
            return;
        }
        if (!("Bearer " + pairing.pollToken()).equals(c.header("Authorization"))) {
            c.json(401, detail("Pogrešan token za povezivanje."));
            return;
        }
        JsonObject o = new JsonObject();
        if (pairing.accessToken() == null) {
            o.addProperty("status", expired(pairing) ? "expired" : "pending");
        } else if (pairing.delivered()) {
            o.addProperty("status", "used");
        } else {
            o.addProperty("status", "paired");
            o.addProperty("accessToken", pairing.accessToken());
            pairings.put(id, new Pairing(pairing.id(), pairing.pollToken(), pairing.code(),
                pairing.installationId(), pairing.createdAt(), pairing.accessToken(), true));
        }
        c.json(200, o);
    }

    private boolean expired(Pairing pairing) {
        return pairing.accessToken() == null && now() - pairing.createdAt() >= CODE_LIFETIME_MILLIS;
    }

    private void pairPage(Call c, String code) throws IOException {
        Pairing pairing;
        synchronized (this) {
            pairing = pairings.values().stream().filter(x -> x.code().equals(code)).findFirst().orElse(null);
        }
        if (pairing == null) {
            page(c, 404, "Kod " + code + " ne postoji.");
        } else if (expired(pairing)) {
            page(c, 410, "Kod " + code + " je istekao. Zatražite novi kod na TV-u.");
        } else if (c.method.equals("POST")) {
            saveList(c, pairing, parseQuery(c.body()));
        } else {
            c.text(200, "text/html", "<!doctype html><meta charset=utf-8><title>TalleVo: povezivanje TV-a</title>"
                + "<h1>Povezivanje TV-a, kod " + code + "</h1><form method=post>"
                + "<p>Naziv liste <input name=name>"
                + "<h2>M3U / M3U8</h2><p>URL liste <input name=m3u_url size=60>"
                + "<p>ili tekst liste<br><textarea name=m3u_text rows=8 cols=60></textarea>"
                + "<h2>Xtream Codes</h2><p>Server <input name=xtream_host> Korisnik <input name=xtream_user>"
                + " Lozinka <input name=xtream_pass type=password>"
                + "<p>EPG (XMLTV) URL, po želji <input name=epg_url size=60>"
                + "<p><button>Sačuvaj i poveži TV</button></form>");
        }
    }

    private void saveList(Call c, Pairing pairing, Map<String, String> form) throws IOException {
        String name = form.getOrDefault("name", "").trim();
        String host = form.getOrDefault("xtream_host", "").trim();
        String url = form.getOrDefault("m3u_url", "").trim();
        String text = form.getOrDefault("m3u_text", "").trim();
        String epg = form.getOrDefault("epg_url", "").trim();
        JsonObject source = new JsonObject();
        String kind = "m3u";
        if (!host.isEmpty()) {
            String user = form.getOrDefault("xtream_user", "").trim();
            String pass = form.getOrDefault("xtream_pass", "").trim();
            if (!host.matches("https?://.+") || user.isEmpty() || pass.isEmpty()) {
                page(c, 400, "Za Xtream listu unesite server (http://…), korisnika i lozinku.");
                return;
            }
            kind = "xtream";
            source.addProperty("host", host);
            source.addProperty("username", user);
            source.addProperty("password", pass);
        } else if (url.matches("https?://.+")) {
            source.addProperty("url", url);
        } else if (text.contains("://")) {
            source.addProperty("text", text);
        } else {
            page(c, 400, "Unesite URL M3U liste, njen tekst ili Xtream podatke.");
            return;
        }
        if (!epg.isEmpty() && !epg.matches("https?://.+")) {
            page(c, 400, "EPG adresa mora počinjati sa http:// ili https://.");
            return;
        }
        String id;
        synchronized (this) {
            Account account = accounts.computeIfAbsent(pairing.installationId(), k -> new Account());
            id = "pl" + (++playlistCounter);
            account.playlists.add(new Playlist(id, name.isEmpty() ? "Lista " + playlistCounter : name, kind,
                source, epg.isEmpty() ? null : epg));
            Pairing current = pairings.get(pairing.id());
            if (current.accessToken() == null) {
                String token = hex(24);
                tokens.put(token, pairing.installationId());
                pairings.put(pairing.id(), new Pairing(current.id(), current.pollToken(), current.code(),
                    current.installationId(), current.createdAt(), token, false));
            }
        }
        c.ex.getResponseHeaders().set("X-Playlist-Id", id);
        page(c, 200, "Lista je sačuvana i TV je povezan. Lista će se pojaviti na TV-u.");
    }

    private void staticFile(Call c) throws IOException {
        Path releases = dataDir.resolve("releases");
        JsonObject release = null;
        try {
            release = JsonParser.parseString(Files.readString(releases.resolve("release.json"))).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // no release placed
        }
        String apk = release == null || !release.has("apk") ? null : release.get("apk").getAsString();
        if (apk == null || apk.contains("/") || !Files.isRegularFile(releases.resolve(apk))) {
            c.json(404, detail("Nema objavljenog ažuriranja."));
        } else if (c.path.size() == 2 && c.at(1).equals("nor-iptv-update.json")) {
            JsonObject o = new JsonObject();
            o.add("versionCode", release.get("versionCode"));
            o.add("versionName", release.get("versionName"));
            o.addProperty("apkPath", "/static/releases/" + apk);
            c.json(200, o);
        } else if (c.path.size() == 3 && c.at(1).equals("releases") && c.at(2).equals(apk)) {
            byte[] bytes = Files.readAllBytes(releases.resolve(apk));
            String range = c.header("Range");
            int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            if (from > 0 && from < bytes.length) {
                c.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
                c.send(206, "application/vnd.android.package-archive", java.util.Arrays.copyOfRange(bytes, from, bytes.length));
            } else {
                c.send(200, "application/vnd.android.package-archive", bytes);
            }
        } else {
            c.json(404, detail("Nije pronađeno."));
        }
    }

    private String pairUrl(String code) {
        return baseUrl() + "/pair/" + code;
    }

    private static void page(Call c, int status, String message) throws IOException {
        c.text(status, "text/html", "<!doctype html><meta charset=utf-8><title>TalleVo</title><p>"
            + message.replace("&", "&amp;").replace("<", "&lt;") + "</p>");
    }

    private static JsonArray array(Collection<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
