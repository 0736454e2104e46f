/*
 * Talks to two kinds of servers: the app's own backend and the IPTV providers behind the user's
 * lists. The backend handles pairing, status, playlists, category reports and update checks.
 * Provider lists are either M3U files or Xtream Codes player_api endpoints. Most public calls
 * begin with source(), which fetches a playlist's credentials from the backend once and caches
 * them in sources, with an XMLTV address in epgUrls; later calls reuse these entries until
 * forgetSources clears the credentials. Provider traffic runs through providerRequest or
 * providerStream on the IO dispatcher, and the JSON, M3U and XMLTV parsers turn responses into
 * TvChannel and TvProgram values. An M3U list whose channel URLs look like Xtream paths is
 * promoted to an Xtream source once player_api accepts the credentials, and channel loading then
 * restarts with it.
 */
package com.tallevo.app

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Xml
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStreamReader
import java.io.Reader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSource
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class NorApi(baseUrl: String) {
    /**
     * Trailing slashes are removed so that paths beginning with a slash, such as /api/tv/status,
     * can be appended directly without doubling the separator.
     */
    internal val baseUrl = baseUrl.trimEnd('/')
    /**
     * Shared media type for every JSON body sent to the backend with PUT or POST.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Backend client: 12 s to connect, 40 s between reads, and 45 s for the whole call including
     * the body, so even a slow but steady response ends at 45 s. Unlike the provider clients
     * derived from it, this one follows redirects.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    // Zahtjevi prema provajderu: preusmjeravanja se odbijaju.
    internal val providerClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // Za strimovanje: duže čitanje i ukupno trajanje poziva.
    internal val streamingClient = providerClient.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()

    // Razriješeni izvori i EPG URL-ovi po ID-u liste.
    private val sources = HashMap<String, TvSource>()
    /**
     * Written by source(), recognizeXtream, loadChannels and parseM3u. A null value means the list
     * was parsed but declared no guide address. forgetSources leaves this map untouched, so
     * listEpgUrl keeps answering after the credentials are cleared.
     */
    private val epgUrls = HashMap<String, String?>()

    /** EPG URL za liste u memoriji; null dok izvor nije razriješen. */
    fun listEpgUrl(playlistId: String): String? = epgUrls[playlistId]

    /** Host stream servera za listu, null ako se ne može odrediti. */
    suspend fun listHost(playlist: TvPlaylist, token: String?): String? {
        // Goes through source(), so the first call for a playlist may hit the backend.
        val source = source(playlist, token)
        // The elvis operator binds only to the else branch: an Xtream source always yields its
        // host base, while an M3U source given only as text has no URL and returns null.
        val raw = if (source.isXtream) source.host else source.url ?: return null
        // Only the host name is returned, without scheme, port or path. It is lowercased with the
        // root locale so comparisons do not depend on the device language.
        return Uri.parse(raw).host?.lowercase(Locale.ROOT)
    }

    /** Briše razriješene izvore iz memorije. */
    fun forgetSources() {
        // The next source() call asks the backend again, using whatever token it is given.
        sources.clear()
    }

    suspend fun createPairing(installationId: String): Pairing {
        // Only the installation id is sent. The response must contain pairingId, pollToken, code
        // and pairUrl; a missing field throws instead of producing a partial Pairing.
        val r = request("POST", "/api/tv/pairings", body = JsonObject().apply {
            addProperty("installation_id", installationId)
        }.toString())
        return Pairing(
            r["pairingId"].asString, r["pollToken"].asString, r["code"].asString, r["pairUrl"].asString
        )
    }

    /** Vraća access token kada je povezivanje potvrđeno, null ako još čeka. */
    suspend fun pollPairing(pairing: Pairing): String? {
        // Polling authenticates with the pairing's poll token, not an access token. pending
        // returns null so the caller keeps polling. Any status other than paired, pending or
        // expired, including a missing one, is reported as a code that was already used.
        val r = request("GET", "/api/tv/pairings/${Uri.encode(pairing.pairingId)}", pairing.pollToken)
        return when (r["status"]?.asString) {
            "paired" -> r["accessToken"]?.asString ?: throw ApiFailure("TV nije dobio pristupni token.")
            "pending" -> null
            "expired" -> throw ApiFailure("Kod je istekao. Zatražite novi kod za povezivanje.")
            else -> throw ApiFailure("Kod je već iskorišćen. Zatražite novi kod za povezivanje.")
        }
    }

    suspend fun tvStatus(token: String): TvStatus {
        val r = request("GET", "/api/tv/status", token)
        // accessUntil is expected as a UTC timestamp in yyyy-MM-ddTHH:mm:ss form. Anything shorter
        // than 19 characters, such as the empty default, gives 0 without being parsed.
        val accessUntil = r["accessUntil"]?.asStringOrNull().orEmpty()
        // A missing or non-array field gives an empty list. Entries that are not objects, have no
        // host, or have a URL that does not start with http are dropped. A missing name becomes an
        // empty string. Hosts are lowercased so they compare with listHost results.
        val providerLinks = (r["providerLinks"] as? JsonArray)?.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val host = obj["host"]?.asStringOrNull()?.lowercase(Locale.ROOT) ?: return@mapNotNull null
            val url = obj["url"]?.asStringOrNull()?.takeIf { it.startsWith("http") } ?: return@mapNotNull null
            ProviderLink(obj["name"]?.asStringOrNull().orEmpty(), host, url)
        } ?: emptyList()
        return TvStatus(
            r["idleVideoUrl"]?.asStringOrNull().orEmpty(),
            if (accessUntil.length >= 19) parseUtc(accessUntil) else 0L,
            r["appPaymentUrl"]?.asStringOrNull().orEmpty(),
            providerLinks,
            // Bez polja ili s neispravnom vrijednošću dijagnostika ostaje isključena.
            runCatching { r["diagnostics"]?.asBoolean }.getOrNull() == true,
        )
    }

    private companion object {
        // Ograničenja veličine preuzimanja.
        const val MAX_UPDATE_METADATA_BYTES = 64 * 1024L
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes. downloadAppRelease also requires the server to
         * declare a length no greater than this.
         */
        const val MAX_APP_UPDATE_BYTES = 100L * 1024 * 1024

        // Broj programa u kratkom EPG-u.
        const val EPG_PROGRAM_LIMIT = 5

        /**
         * Stream, series and episode ids must be all digits because they are written unencoded
         * into provider URL paths.
         */
        val NUMERIC_ID = Regex("\\d+")
        /**
         * Container extensions may be only 1 to 10 ASCII letters or digits; any other value falls
         * back to mp4 where this is checked.
         */
        val EXTENSION = Regex("[A-Za-z0-9]{1,10}")
        /**
         * Captures key="value" pairs such as tvg-id="abc". A value cannot itself contain a double
         * quote.
         */
        val M3U_ATTRIBUTES = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")
        val XTREAM_STREAM =
            Regex("""^(https?://[^/]+)/(?:live/|movie/|series/)?([^/]+)/([^/]+)/(\d+)(?:\.[A-Za-z0-9]{1,5})?$""")
        /**
         * Requires three or more of the listed symbols at the start, with spaces allowed between
         * them. "=== News ===" and "# # #" match, but "News ===" does not.
         */
        val SEPARATOR = Regex("""^\s*([#=\-*_~|•]\s*){3,}""")
        /**
         * Schemes an M3U URL line may use; parseM3u lowercases the scheme before this check.
         */
        val STREAM_SCHEMES = setOf("http", "https", "rtmp", "rtmps", "rtsp")

        /** Redovi od crtica/znakova koje provajder ubacuje kao kanale su odvojivači. */
        fun isSeparator(name: String?): Boolean = name != null && SEPARATOR.containsMatchIn(name)

        /** Xtream pristupni podaci iz M3U URL-a oblika .../get.php?username=...&password=... */
        fun xtreamFromM3uUrl(url: String): TvSource? {
            // Only http or https URLs with a host qualify; any other URL returns null and stays a
            // plain M3U source.
            val uri = Uri.parse(url)
            if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrBlank()) return null
            val path = uri.path.orEmpty()
            if (!path.endsWith("/get.php", ignoreCase = true)) return null
            // Empty username or password parameters count as missing.
            val user = uri.getQueryParameter("username")?.ifEmpty { null } ?: return null
            val pass = uri.getQueryParameter("password")?.ifEmpty { null } ?: return null
            // Eight characters is the length of "/get.php". A path of /panel/get.php gives the
            // prefix /panel, so the host base keeps any sub-path in front of get.php.
            val prefix = path.dropLast(8).trimEnd('/')
            // Uri.port is -1 when the URL names no port, so only an explicit port is carried into
            // the host base.
            val port = if (uri.port > 0) ":${uri.port}" else ""
            // The original URL stays on the source so the M3U can still be downloaded if
            // player_api later fails.
            return TvSource("xtream", url = url, host = "${uri.scheme}://${uri.host}$port$prefix", user = user, pass = pass)
        }
    }

    /** Xtream EPG polja mogu biti kodirana u Base64; inače se vraća izvorni tekst. */
    private fun providerText(element: JsonElement?): String? {
        // Missing, null or blank values give null, so epgTable drops programs without a usable
        // title.
        val text = element?.asStringOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val decoded = try {
            // Plain titles can also be valid Base64 and then decode into bytes that are not text;
            // the check below catches that case.
            String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8).trim()
        } catch (_: IllegalArgumentException) {
            return text
        }
        // The decoded text is used only when it is non-empty and contains no control characters
        // other than whitespace; otherwise the trimmed original is returned unchanged.
        return decoded.takeIf { it.isNotEmpty() && it.none { c -> c.isISOControl() && !c.isWhitespace() } }
            ?: text
    }

    /**
     * Looking up category_id in the map built by categories() comes first. Next comes the item's
     * own category_name, trimmed and cut to 80 characters. An empty or missing name uses fallback.
     */
    private fun JsonObject.groupName(categories: Map<String, String>, fallback: String): String {
        get("category_id")?.asStringOrNull()?.let { categories[it] }?.let { return it }
        return get("category_name")?.asStringOrNull()?.trim()?.take(80)?.ifEmpty { null } ?: fallback
    }

    private fun logoUrl(raw: String?): String? {
        // Blank or missing input gives null.
        val uri = raw?.trim()?.ifEmpty { null }?.let { Uri.parse(it) } ?: return null
        // Only http or https URLs with a host are returned, in the form Uri.toString gives; other
        // schemes give null.
        return uri.toString().takeIf { uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank() }
    }

    /** Unix sekunde iz Xtream polja u milisekunde; null za nevažeće vrijednosti. */
    private fun epochMillis(element: JsonElement?): Long? {
        // Values may arrive as JSON numbers or numeric strings; both are read through
        // asStringOrNull. Anything that is not a whole number gives null.
        val value = element?.asStringOrNull()?.trim()?.toLongOrNull() ?: return null
        // Prije 2000. godine ili više od dana u budućnosti: odbaci.
        if (value <= 946684800) return null
        val millis = value * 1000
        // Allows up to one day, 86,400,000 ms, ahead of the device clock.
        if (millis > System.currentTimeMillis() + 86_400_000) return null
        return millis
    }

    /**
     * Builds host/player_api.php with credentials and action. Uri.Builder percent-encodes the
     * values, so user names or passwords with reserved characters arrive intact. Extra pairs are
     * appended in the order given.
     */
    private fun xtreamApiUrl(source: TvSource, action: String, vararg query: Pair<String, String>): String =
        Uri.parse(source.host).buildUpon().appendPath("player_api.php")
            .appendQueryParameter("username", source.user)
            .appendQueryParameter("password", source.pass)
            .appendQueryParameter("action", action)
            .apply { query.forEach { (k, v) -> appendQueryParameter(k, v) } }
            .build().toString()

    /**
     * The xmltv.php address becomes the guide URL for every Xtream source that source(),
     * recognizeXtream or loadChannels caches.
     */
    private fun xtreamEpgUrl(source: TvSource): String =
        Uri.parse(source.host).buildUpon().appendPath("xmltv.php")
            .appendQueryParameter("username", source.user)
            .appendQueryParameter("password", source.pass)
            .build().toString()

    /** Da li je izvor liste Xtream. */
    suspend fun isXtream(playlist: TvPlaylist, token: String?): Boolean =
        source(playlist, token).isXtream

    /**
     * Returns null when the list is not Xtream or the account lookup fails. Returns 0 when
     * exp_date is missing, non-numeric or not positive. Otherwise Unix seconds are converted to
     * milliseconds, so 1,000 becomes 1,000,000.
     */
    suspend fun providerExpiry(playlist: TvPlaylist, token: String?): Long? {
        val source = source(playlist, token)
        if (!source.isXtream) return null
        val info = accountInfo(source) ?: return null
        val exp = info["exp_date"]?.asStringOrNull()?.trim()?.toLongOrNull() ?: return 0L
        return if (exp <= 0) 0L else exp * 1000
    }

    /** Prepoznaje Xtream izvor iz kanala M3U liste i pamti ga. */
    suspend fun recognizeXtream(
        playlist: TvPlaylist,
        channels: List<TvChannel>,
        token: String?,
    ): Boolean {
        // A source that is already Xtream, from the backend or an earlier detection, returns true
        // without probing the provider.
        val source = source(playlist, token)
        if (source.isXtream) return true
        val xtream = detectXtream(source, channels) ?: return false
        // Caching the confirmed guess and its xmltv.php address means later source() calls return
        // Xtream without asking the backend again.
        sources[playlist.id] = xtream
        epgUrls[playlist.id] = xtreamEpgUrl(xtream)
        return true
    }

    /** Ako kanali dijele isti host/korisnika/lozinku, lista je Xtream (potvrđuje se preko player_api). */
    private suspend fun detectXtream(source: TvSource, channels: List<TvChannel>): TvSource? {
        // Counts identical host, user and password triples taken from channel URLs.
        val counts = HashMap<Triple<String, String, String>, Int>()
        // The query string is cut before matching, and the user and password segments are
        // URL-decoded because the URL builders re-encode them.
        channels.forEach { channel ->
            val match = XTREAM_STREAM.matchEntire(channel.url.substringBefore('?')) ?: return@forEach
            val key = Triple(match.groupValues[1], Uri.decode(match.groupValues[2]), Uri.decode(match.groupValues[3]))
            counts[key] = (counts[key] ?: 0) + 1
        }
        val (host, user, pass) = counts.maxByOrNull { it.value }?.takeIf { it.value >= 3 || it.value >= channels.size }?.key
            ?: return null
        // The guess keeps the M3U URL and text so loadChannels can still fall back to them.
        val guess = TvSource("xtream", source.url, source.text, host, user, pass)
        // The guess is returned only when player_api accepts the credentials; otherwise the list
        // stays M3U.
        return guess.takeIf { accountInfo(guess) != null }
    }

    private suspend fun accountInfo(source: TvSource): JsonObject? =
        try {
            // Same endpoint as xtreamApiUrl but without an action parameter, which is the request
            // that returns user_info.
            val url = Uri.parse(source.host).buildUpon().appendPath("player_api.php")
                .appendQueryParameter("username", source.user)
                .appendQueryParameter("password", source.pass).build().toString()
            // Any network, parse or cast failure gives null, and so does auth equal to "0".
            // Callers treat null as "not an Xtream account".
            val info = JsonParser.parseString(providerRequest(url)).asJsonObject["user_info"] as JsonObject?
            info?.takeIf { it["auth"]?.asStringOrNull() != "0" }
        } catch (_: Exception) { null }

    /** Vraća pristupne podatke za listu dohvaćene s backenda (ili iz cachea). */
    suspend fun source(playlist: TvPlaylist, token: String?): TvSource {
        // A cached source returns without a network call, so the token is not used again until
        // forgetSources.
        sources[playlist.id]?.let { return it }
        // A response without a source object fails with an exception rather than a null, and so
        // does an Xtream entry missing host, username or password.
        val source = request("GET", "/api/playlists/${Uri.encode(playlist.id)}/source", token)["source"] as JsonObject
        // A playlist kind of xtream takes precedence. Otherwise inline text is preferred over a
        // URL, and a URL that is an Xtream get.php link becomes an Xtream source.
        return (if (playlist.kind == "xtream") {
            TvSource("xtream", host = source["host"].asString.trimEnd('/'),
                user = source["username"].asString, pass = source["password"].asString)
        } else if (source["text"]?.asStringOrNull() != null) {
            TvSource("m3u", text = source["text"].asString)
        } else {
            val url = source["url"].asString
            xtreamFromM3uUrl(url) ?: TvSource("m3u", url = url)
        }).also { sources[playlist.id] = it
            // An M3U source gets no entry here; its guide URL is recorded later by parseM3u.
            if (it.isXtream) epgUrls[playlist.id] = xtreamEpgUrl(it) }
    }

    /**
     * Formats in the device's default time zone and locale, as a 24-hour clock.
     */
    private fun clock(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

    /** Kratki EPG kanala (Xtream get_short_epg). */
    suspend fun loadEpg(
        playlist: TvPlaylist,
        channel: TvChannel,
        token: String?,
    ): List<TvProgram> {
        // A channel without streamId, or any non-Xtream list, gives an empty guide rather than an
        // error.
        val streamId = channel.streamId ?: return emptyList()
        val source = source(playlist, token)
        if (!source.isXtream) return emptyList()
        return epgTable(xtreamApiUrl(source, "get_short_epg",
            "stream_id" to streamId, "limit" to EPG_PROGRAM_LIMIT.toString()))
    }

    /** Programi koji se mogu vratiti (vrijeme u prošlosti, arhiva kanala). */
    suspend fun loadArchive(
        playlist: TvPlaylist,
        channel: TvChannel,
        token: String?,
    ): List<TvProgram> {
        val streamId = channel.streamId ?: return emptyList()
        val source = source(playlist, token)
        if (!source.isXtream) return emptyList()
        val now = System.currentTimeMillis()
        // A channel with archiveDays 0 still gets a one-day window. With 3 days, oldest is now
        // minus 259,200,000 ms.
        val days = channel.archiveDays.coerceAtLeast(1)
        // Prozor arhive: dani arhive kanala unazad, do 12 h unaprijed.
        val oldest = now - days * 86_400_000L
        // Programs are kept when they overlap the window, that is, when they end after oldest and
        // start before now plus 12 hours.
        return epgTable(xtreamApiUrl(source, "get_simple_data_table", "stream_id" to streamId))
            .filter { it.endMillis > oldest && it.startMillis < now + 43_200_000L }
    }

    /** Xtream kategorije (category_id -> category_name); prazno ako ih provajder ne šalje. */
    private suspend fun categories(source: TvSource, action: String): Map<String, String> = try {
        // Any failure, or a response that is not an array, gives an empty map, so items fall back
        // to their own category_name or the default group. Entries with no id or a blank name are
        // skipped, and for a duplicate id the last name wins.
        JsonParser.parseString(providerRequest(xtreamApiUrl(source, action))).takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                val id = obj["category_id"]?.asStringOrNull() ?: return@mapNotNull null
                val name = obj["category_name"]?.asStringOrNull()?.trim()?.take(80)?.ifEmpty { null }
                    ?: return@mapNotNull null
                id to name
            }?.toMap().orEmpty()
    } catch (_: Exception) { emptyMap() }

    /** Proširene informacije za film/seriju: opis, godina, ocjena, žanr, trajanje, poster. */
    suspend fun itemInfo(
        playlist: TvPlaylist,
        channel: TvChannel,
        token: String?,
    ): ItemInfo? {
        val source = source(playlist, token)
        if (!source.isXtream) return null
        // Series use series_id; movies use vod_id. Live channels and episodes have no extended
        // info and return null.
        val (action, key, id) = when {
            channel.isSeries -> channel.seriesId?.let { Triple("get_series_info", "series_id", it) }
            // A movie without streamId takes the digits before the final extension in its URL, so
            // a URL ending in /movie/u/p/456.mkv gives 456.
            channel.kind == "movie" -> (channel.streamId
                ?: Regex("""/(\d+)\.[A-Za-z0-9]+$""").find(channel.url)?.groupValues?.get(1))
                ?.let { Triple("get_vod_info", "vod_id", it) }
            else -> null
        } ?: return null
        // Greške provajdera ovdje nisu kobne: vraća se null.
        val body = try {
            providerRequest(xtreamApiUrl(source, action, key to id))
        } catch (_: Exception) {
            return null
        }
        val root = try {
            JsonParser.parseString(body).asJsonObject
        } catch (_: Exception) {
            return null
        }
        // Both top-level arrays and a missing or non-object info give null.
        val info = root["info"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // Returns the value of the first listed key that is non-empty and not "0"; "0" is treated
        // the same as an empty value.
        fun text(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
            info[key]?.asStringOrNull()?.trim()?.takeIf { it.isNotEmpty() && it != "0" }
        }
        // A releasedate such as yyyy-MM-dd is cut to its first four characters, the year. Ratings
        // keep four characters, so "7.256" shows as "7.25". The plot is limited to 700 characters.
        return ItemInfo(
            text("plot", "description")?.take(700),
            text("releasedate", "releaseDate", "year")?.take(4),
            text("rating", "rating_5based")?.take(4),
            text("genre")?.take(80),
            text("duration"),
            logoUrl(text("cover_big", "movie_image", "cover")),
        )
    }

    /** Arhivni (timeshift) URL za program kanala. */
    suspend fun timeshiftUrl(
        playlist: TvPlaylist,
        channel: TvChannel,
        program: TvProgram,
        token: String?,
    ): String {
        // Kanali s M3U catchup atributima grade arhivni URL iz vlastite sheme.
        if (channel.catchupMode != null && channel.catchupMode != "xc") {
            // A null from the catchup builder means the channel's catchup format is not
            // recognised, and it becomes an ApiFailure. Mode "xc" skips this branch and uses the
            // Xtream path below.
            return m3uCatchupUrl(channel, program.startMillis, program.endMillis)
                ?: throw ApiFailure("Ovaj kanal ima arhivu u nepoznatom obliku.")
        }
        val source = source(playlist, token)
        // A channel with neither catchup attributes nor an Xtream source has no archive to build.
        if (!source.isXtream) throw ApiFailure("Ovaj kanal nema arhivu.")
        // Minutes are rounded up and at least 1. A program lasting 30 min 1 s is 1,801,000 ms;
        // adding 59,999 gives 1,860,999, and dividing by 60,000 gives 31.
        val duration = ((program.endMillis - program.startMillis + 59_999) / 60_000).coerceAtLeast(1)
        // The provider's own start text, yyyy-MM-dd HH:mm:ss, is rearranged to yyyy-MM-dd:HH-mm so
        // the provider's clock is kept. Without it, startMillis is formatted in UTC in the same
        // shape.
        val start = program.serverStart?.takeIf { it.length >= 16 }
            ?.let { "${it.substring(0, 10)}:${it.substring(11, 13)}-${it.substring(14, 16)}" }
            ?: SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(program.startMillis))
        // Credentials are URL-encoded path segments, and streamId is inserted as is. Live
        // channels, whose streamId is all digits, are the channels expected here.
        return "${source.host}/timeshift/${Uri.encode(source.user)}/${Uri.encode(source.pass)}/$duration/$start/${channel.streamId}.ts"
    }

    private suspend fun epgTable(url: String): List<TvProgram> {
        val body = try {
            providerRequest(url)
        } catch (e: JsonParseException) {
            throw ApiFailure("Provajder nije vratio ispravan programski vodič.")
        }
        val root = try { JsonParser.parseString(body) } catch (e: JsonParseException) {
            throw ApiFailure("Provajder nije vratio ispravan programski vodič.")
        }
        // Accepts either a bare array or an object holding epg_listings. Any other shape gives an
        // empty list rather than an error.
        val items = when {
            root.isJsonArray -> root.asJsonArray
            root.isJsonObject -> root.asJsonObject["epg_listings"]?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: return emptyList()
        return items.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // Titles may be Base64; providerText decodes them. A program without a title or
            // without either timestamp is dropped.
            val title = providerText(obj["title"])?.take(160) ?: return@mapNotNull null
            // Timestamps are Unix seconds and are multiplied into milliseconds.
            val start = obj["start_timestamp"]?.asStringOrNull()?.toLongOrNull()?.times(1000)
                ?: return@mapNotNull null
            val end = obj["stop_timestamp"]?.asStringOrNull()?.toLongOrNull()?.times(1000)
                ?: return@mapNotNull null
            TvProgram(
                title, clock(start), clock(end), start, end,
                obj["has_archive"]?.asStringOrNull() == "1",
                obj["start"]?.asStringOrNull(),
            )
        }.sortedBy { it.startMillis }
    }

    suspend fun loadChannels(playlist: TvPlaylist, token: String?): List<TvChannel> {
        val source = source(playlist, token)
        // When the Xtream API throws ApiFailure, execution falls through to the M3U path below,
        // but only if the source still has an M3U URL or text.
        if (source.isXtream) {
            // Xtream: grupe i logotipi iz API-ja.
            try {
                val categories = categories(source, "get_live_categories")
                // counter counts only accepted channels, so a channel without num gets its
                // position among the kept items; the third kept channel gets 3.
                var counter = 0
                return streamXtreamItems(xtreamApiUrl(source, "get_live_streams"), "Provajder nije vratio ispravnu Xtream listu.") { item ->
                    val streamId = item["stream_id"]?.asStringOrNull()?.takeIf { NUMERIC_ID.matches(it) }
                        ?: return@streamXtreamItems null
                    // A missing name becomes "Kanal", and names are cut to 160 characters.
                    val name = item["name"]?.asStringOrNull()?.take(160) ?: "Kanal"
                    // Separator rows are skipped before counter is incremented, so they do not
                    // shift the numbering.
                    if (isSeparator(name)) return@streamXtreamItems null
                    counter++
                    TvChannel(
                        name,
                        "${source.host}/live/${Uri.encode(source.user)}/${Uri.encode(source.pass)}/$streamId.ts",
                        item.groupName(categories, "Kanali"),
                        streamId,
                        logoUrl(item["stream_icon"]?.asStringOrNull()),
                        item["epg_channel_id"]?.asStringOrNull()?.trim()?.ifEmpty { null },
                        if (item["tv_archive"]?.asStringOrNull() == "1") {
                            // Archive days are clamped to 1–60: 7 stays 7 and 90 becomes 60. With
                            // tv_archive "1" but no readable duration, the result is 0, meaning no
                            // archive.
                            item["tv_archive_duration"]?.asStringOrNull()?.toIntOrNull()?.coerceIn(1, 60) ?: 0
                        } else 0,
                        item["num"]?.asStringOrNull()?.toIntOrNull()?.takeIf { it > 0 } ?: counter,
                    )
                }
            } catch (failure: ApiFailure) {
                // Ako Xtream API ne uspije, koristi se M3U izvor kad postoji.
                if (source.url == null && source.text == null) throw failure
            }
        }
        // Reached by M3U sources, and by Xtream sources whose API failed but which still carry an
        // M3U URL or text. Inline text is parsed from an in-memory okio Buffer; otherwise the URL
        // is streamed. Every source that reaches this point has one or the other.
        val channels = source.text?.let { listText ->
            parseM3u(Buffer().also { it.writeUtf8(listText) }, playlist.id)
        } ?: providerStream(source.url!!) { parseM3u(it, playlist.id) }
        // An Xtream source that fell back returns the M3U channels unchanged. This also ends the
        // recursion below.
        if (source.isXtream) return channels
        // Detection and the player_api check happen only when the M3U was loaded as a plain list.
        val xtream = detectXtream(source, channels) ?: return channels
        sources[playlist.id] = xtream
        epgUrls[playlist.id] = xtreamEpgUrl(xtream)
        // The recursive call finds the cached Xtream source and loads through player_api. If that
        // fails, it falls back to the same M3U and returns at the isXtream check, so there is at
        // most one extra level.
        return loadChannels(playlist, token)
    }

    suspend fun loadMovies(playlist: TvPlaylist, token: String?): List<TvChannel> {
        val source = source(playlist, token)
        // Movies exist only as Xtream VOD streams; an M3U list fails here instead of returning
        // empty.
        if (!source.isXtream) throw ApiFailure("Filmovi su dostupni samo za Xtream Codes liste.")
        val categories = categories(source, "get_vod_categories")
        return streamXtreamItems(xtreamApiUrl(source, "get_vod_streams"), "Provajder nije vratio ispravnu Xtream listu filmova.") { stream ->
            val streamId = stream["stream_id"]?.asStringOrNull()?.takeIf { NUMERIC_ID.matches(it) }
                ?: return@streamXtreamItems null
            // The extension chosen here ends up in the playable URL; an invalid or missing value
            // plays as .mp4.
            val extension = stream["container_extension"]?.asStringOrNull()?.takeIf { EXTENSION.matches(it) } ?: "mp4"
            val name = stream["name"]?.asStringOrNull()?.take(160) ?: "Film"
            // Movie URLs take the form host/movie/user/pass/id.ext with encoded credentials.
            // addedAt comes from added, read as Unix seconds.
            TvChannel(
                name,
                "${source.host}/movie/${Uri.encode(source.user)}/${Uri.encode(source.pass)}/$streamId.$extension",
                stream.groupName(categories, "Filmovi"),
                streamId,
                logoUrl(stream["stream_icon"]?.asStringOrNull()),
                null, 0, 0, null, "movie",
                addedAt = epochMillis(stream["added"]),
            )
        }
    }

    suspend fun loadSeries(playlist: TvPlaylist, token: String?): List<TvChannel> {
        val source = source(playlist, token)
        // Series exist only through the Xtream get_series action, so M3U lists fail here.
        if (!source.isXtream) throw ApiFailure("Serije su dostupne samo za Xtream Codes liste.")
        val categories = categories(source, "get_series_categories")
        return streamXtreamItems(xtreamApiUrl(source, "get_series"), "Provajder nije vratio ispravnu Xtream listu serija.") { item ->
            val seriesId = item["series_id"]?.asStringOrNull()?.takeIf { NUMERIC_ID.matches(it) }
                ?: return@streamXtreamItems null
            val name = item["name"]?.asStringOrNull()?.take(160) ?: "Serija"
            // Series entries have no stream id. The url field holds series:<id> and seriesId is
            // set, and loadEpisodes uses seriesId to fetch the playable episodes. addedAt comes
            // from last_modified.
            TvChannel(
                name,
                "series:$seriesId",
                item.groupName(categories, "Serije"),
                null,
                logoUrl(item["cover"]?.asStringOrNull()),
                null, 0, 0, seriesId, "series",
                addedAt = epochMillis(item["last_modified"]),
            )
        }
    }

    suspend fun loadEpisodes(playlist: TvPlaylist, channel: TvChannel, token: String?): List<TvChannel> {
        val source = source(playlist, token)
        // Only channels that carry a seriesId have episodes to load.
        val seriesId = channel.seriesId ?: return emptyList()
        // Provider HTTP errors come out as providerRequest's ApiFailure; only a body that cannot
        // be parsed gets the episode-specific message.
        val body = providerRequest(xtreamApiUrl(source, "get_series_info", "series_id" to seriesId))
        val root = try {
            JsonParser.parseString(body)
        } catch (_: Exception) {
            throw ApiFailure("Provajder nije vratio ispravne epizode.")
        }
        // Seasons are expected as an object keyed by season number, each holding an array of
        // episodes. Any other shape gives an empty list.
        val seasons = (root as? JsonObject)?.get("episodes") as? JsonObject ?: return emptyList()
        val episodes = ArrayList<TvChannel>()
        // Season keys are sorted as numbers. Keys that are not numbers sort after the numbered
        // seasons (SeasonKeyComparator counts them as 999).
        for ((season, value) in seasons.entrySet().sortedWith(SeasonKeyComparator())) {
            if (value !is JsonArray) continue
            for (element in value) {
                val episode = element as? JsonObject ?: continue
                // Episodes without an all-digit id are skipped because the id forms the URL path.
                val id = episode["id"]?.asStringOrNull()?.takeIf { NUMERIC_ID.matches(it) } ?: continue
                val extension = episode["container_extension"]?.asStringOrNull()?.takeIf { EXTENSION.matches(it) } ?: "mp4"
                val number = episode["episode_num"]?.asStringOrNull().orEmpty()
                // A missing title uses the episode number, which is empty when episode_num is
                // absent.
                val title = episode["title"]?.asStringOrNull()?.take(160) ?: "Epizoda $number"
                episodes.add(
                    TvChannel(
                        "S${season.padStart(2, '0')}E${number.padStart(2, '0')}  $title",
                        "${source.host}/series/${Uri.encode(source.user)}/${Uri.encode(source.pass)}/$id.$extension",
                        "Sezona $season",
                        null,
                        channel.logo,
                        null, 0, 0, channel.seriesId, "episode",
                    )
                )
            }
        }
        return episodes
    }

    /**
     * Reads the list line by line as a small state machine. #EXTINF and #EXTGRP lines set pending
     * name, group, number, logo and tvg-id, and the next URL line turns them into a channel and
     * resets them.
     */
    private fun parseM3u(source: BufferedSource, playlistId: String): List<TvChannel> {
        val channels = ArrayList<TvChannel>()
        // Collects the attributes and option lines handled outside this method for the current
        // entry, applies them to each channel through channelFields, and is cleared after every
        // URL line.
        val extras = M3uExtras()
        var name = ""
        var group = "Kanali"
        var epgUrl: String? = null
        var logo: String? = null
        var tvgId: String? = null
        var number = 0
        while (true) {
            val line = source.readUtf8Line()?.trim() ?: break
            // Lines that extras consumes are skipped before the tag checks run.
            if (extras.readOptionLine(line)) continue
            when {
                line.startsWith("#EXTM3U", ignoreCase = true) -> {
                    // The first url-tvg or x-tvg-url attribute is used. Only the first address of
                    // a comma-separated list is kept, and only if it starts with http. A later
                    // #EXTM3U line overwrites the value, with null if it has none.
                    epgUrl = M3U_ATTRIBUTES.findAll(line)
                        .firstOrNull { it.groupValues[1] == "url-tvg" || it.groupValues[1] == "x-tvg-url" }
                        ?.groupValues?.get(2)?.split(',')?.firstOrNull()?.trim()
                        ?.takeIf { it.startsWith("http") }
                }
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // Attribute values may contain commas, so the name starts after the first
                    // comma outside quotes. In #EXTINF:-1 tvg-name="A, B",News the name is News.
                    val comma = firstCommaOutsideQuotes(line)
                    name = if (comma >= 0) line.substring(comma + 1).trim().take(160) else ""
                    // Every #EXTINF starts a fresh entry, so attributes from an entry that had no
                    // URL line never carry over.
                    group = "Kanali"
                    number = 0
                    logo = null
                    tvgId = null
                    for (match in M3U_ATTRIBUTES.findAll(line)) {
                        val key = match.groupValues[1]
                        val value = match.groupValues[2].trim()
                        when (key) {
                            "tvg-id" -> tvgId = value.ifEmpty { null }
                            "group-title" -> if (value.isNotEmpty()) group = value.take(80)
                            "tvg-chno" -> number = value.toIntOrNull() ?: 0
                            "tvg-logo" -> logo = logoUrl(value)
                            else -> extras.readAttribute(key, value)
                        }
                    }
                }
                // "#EXTGRP:" is eight characters. An #EXTGRP line before the #EXTINF is lost
                // because #EXTINF resets the group; one after it overrides group-title.
                line.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    line.substring(8).trim().ifEmpty { null }?.let { group = it.take(80) }
                }
                // Every non-empty line that is not a comment is treated as a stream URL candidate.
                line.isNotEmpty() && !line.startsWith("#") -> {
                    // The line is split into the stream URL and any pipe-appended request headers;
                    // only the URL part is validated.
                    val (url, headers) = M3uExtras.splitPipeHeaders(line)
                    val uri = Uri.parse(url)
                    // A line is rejected when its scheme is not listed, when it has no host, or
                    // when the pending name is a separator row.
                    if (uri.scheme?.lowercase(Locale.ROOT) in STREAM_SCHEMES && !uri.host.isNullOrBlank() && !isSeparator(name)) {
                        val path = url.substringBefore('?').lowercase(Locale.ROOT)
                        if (name.isBlank()) name = "Kanal ${channels.size + 1}"
                        // Without a positive tvg-chno, the channel takes its 1-based position
                        // among accepted channels; the same value names a blank entry, for example
                        // "Kanal 4".
                        val channelNumber = if (number > 0) number else channels.size + 1
                        // Direktni video fajlovi se vode kao filmovi.
                        val kind = if (path.endsWith(".mp4") || path.endsWith(".mkv") || path.endsWith(".avi")) "movie" else null
                        channels.add(
                            extras.channelFields(
                                TvChannel(
                                    name, url, group, null, logo, tvgId, 0, channelNumber, null, kind,
                                    headers.takeIf { it.isNotEmpty() },
                                )
                            )
                        )
                    }
                    // The reset runs whether or not the line was accepted, so a rejected URL also
                    // discards its pending #EXTINF data.
                    extras.clear()
                    number = 0
                    name = ""
                    group = "Kanali"
                    logo = null
                    tvgId = null
                }
            }
        }
        // epgUrls is updated only after at least one channel was recognised, so a failed parse
        // keeps the previous guide address.
        if (channels.isEmpty()) {
            throw ApiFailure("Lista ne sadrži prepoznate kanale (http, https, rtmp, rtsp).")
        }
        // Stored even when null, which replaces any earlier guide address for this playlist.
        epgUrls[playlistId] = epgUrl
        return channels
    }

    /** Indeks prvog zareza izvan navodnika, -1 ako ga nema. */
    private fun firstCommaOutsideQuotes(line: String): Int {
        // Each double quote toggles the state. An unbalanced quote hides every later comma, so the
        // result is -1, the name stays empty and the channel is later named by its position.
        var inQuotes = false
        for (index in line.indices) {
            val c = line[index]
            if (c == '"') {
                inQuotes = !inQuotes
            } else if (c == ',' && !inQuotes) {
                return index
            }
        }
        return -1
    }

    /**
     * guide lets the caller merge several XMLTV files into one guide. wanted limits which channels
     * are kept. hoursBack sets how far into the past programs are accepted.
     */
    suspend fun loadXmltv(
        url: String,
        guide: EpgGuide? = null,
        wanted: EpgWanted? = null,
        hoursBack: Int = 3,
    ): EpgGuide = providerStream(url) { source ->
        // Gzip se prepoznaje po prva dva bajta.
        val head = source.peek()
        // peek reads ahead without consuming, so the parser still sees the first bytes. request(2)
        // is false for bodies shorter than two bytes, which are then read as plain text.
        val isGzip = head.request(2) &&
            head.readByte() == 0x1f.toByte() &&
            head.readByte() == 0x8b.toByte()
        // 0x1f 0x8b is the standard gzip signature; anything else is parsed as uncompressed XML.
        val raw = if (isGzip) GZIPInputStream(source.inputStream()) else source.inputStream()
        parseXmltv(
            TolerantUtf8Reader(BufferedInputStream(raw, 65_536)),
            guide ?: EpgGuide(),
            wanted,
            hoursBack,
        )
    }

    private fun parseXmltv(reader: Reader, guide: EpgGuide, wanted: EpgWanted?, hoursBack: Int): EpgGuide {
        val now = System.currentTimeMillis()
        // Programs are accepted from hoursBack hours ago up to 24 hours ahead; with the default 3,
        // from is now minus 10,800,000 ms.
        val from = now - hoursBack * 3_600_000L
        val until = now + 86_400_000L
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Keyed by whole minutes since the epoch; millis 125,000 and 170,000 both fall in minute 2
        // and share one formatted string.
        val clocks = HashMap<Long, String>()
        // Lowercased ids of channels that passed the filter; programmes are checked against this
        // set.
        val keptIds = HashSet<String>()
        val names = ArrayList<String>()
        // Isti minut se formatira samo jednom.
        fun clockOf(millis: Long): String = clocks.getOrPut(millis / 60_000) { format.format(Date(millis)) }
        val parser = Xml.newPullParser()
        // With namespace processing off, tag names are compared as written in the file.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false)
        parser.setInput(reader)
        try {
            var channelId: String? = null
            var programmeChannel: String? = null
            var start = 0L
            var stop = 0L
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "programme" -> {
                            // With a filter, a programme is kept only when its channel element
                            // appeared earlier in the file and was kept, so programmes listed
                            // before their channel are dropped. Without a filter, every programme
                            // passes.
                            programmeChannel = parser.getAttributeValue(null, "channel")
                                ?.takeIf { wanted == null || it.lowercase(Locale.ROOT) in keptIds }
                            if (programmeChannel != null) {
                                // Unparsable times become 0, and the title check below then
                                // rejects the programme.
                                start = xmltvTime(parser.getAttributeValue(null, "start"))
                                stop = xmltvTime(parser.getAttributeValue(null, "stop"))
                            }
                        }
                        "display-name" -> if (channelId != null) names.add(parser.nextText())
                        "channel" -> {
                            // Display names from the previous channel are discarded so they are
                            // not attributed to this one.
                            channelId = parser.getAttributeValue(null, "id")
                            names.clear()
                        }
                        "title" -> {
                            val channel = programmeChannel
                            // A programme is kept when it overlaps the window: it must stop after
                            // from and start before until.
                            if (channel != null && start > 0L && stop > from && start < until) {
                                // nextText consumes the title's text and moves the parser to its
                                // end tag.
                                val title = parser.nextText().trim().take(160)
                                if (title.isNotEmpty()) {
                                    guide.add(channel, TvProgram(title, clockOf(start), clockOf(stop), start, stop))
                                }
                            }
                            // Clearing the channel means only the first title of a programme is
                            // used; any further title elements are ignored.
                            programmeChannel = null
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.name == "channel") {
                    val id = channelId
                    if (id != null) {
                        val lowerId = id.lowercase(Locale.ROOT)
                        // A channel is kept when there is no filter, when its lowercased id is
                        // wanted, or when any of its display names, normalised by EpgGuide, is a
                        // wanted name.
                        if (wanted == null || lowerId in wanted.ids ||
                            names.any { EpgGuide.normalizeName(it) in wanted.names }
                        ) {
                            keptIds.add(lowerId)
                            // Display names are mapped to the original id, not the lowercased one.
                            names.forEach { guide.addName(it, id) }
                        }
                    }
                    channelId = null
                }
                // next() throws XmlPullParserException on malformed XML, which ends the loop
                // through the catch below.
                eventType = parser.next()
            }
        } catch (_: XmlPullParserException) {
            // Oštećen nastavak datoteke: zadržavaju se već učitani programi.
            if (guide.programmeCount == 0) throw ApiFailure("EPG nije ispravan XMLTV fajl.")
        }
        // Sorting runs once per file, after all its programmes are added, rather than on every insert.
        guide.sort()
        return guide
    }

    /** XMLTV vrijeme "yyyyMMddHHmmss +hhmm" u UTC milisekunde; 0 ako nije ispravno. */
    private fun xmltvTime(value: String?): Long {
        // Needs at least yyyyMMddHHmmss; shorter or missing values give 0.
        if (value == null || value.length < 14) return 0L
        return try {
            // Reads digits one by one and throws on any non-digit, which the outer catch turns
            // into 0.
            fun number(from: Int, to: Int): Int {
                var result = 0
                for (i in from until to) {
                    val digit = value[i] - '0'
                    if (digit < 0 || digit >= 10) throw NumberFormatException()
                    result = result * 10 + digit
                }
                return result
            }
            val utc = NorApiKt.utcMillis(number(0, 4), number(4, 6), number(6, 8), number(8, 10), number(10, 12), number(12, 14))
            val zone = value.substring(14).trim()
            var offset = 0L
            // Only an offset of exactly ±hhmm is applied; any other suffix, or none, is read as
            // UTC.
            if (zone.length == 5 && (zone[0] == '+' || zone[0] == '-')) {
                val minutes = zone.substring(1, 3).toInt() * 60 + zone.substring(3, 5).toInt()
                offset = (if (zone[0] == '-') -1 else 1) * minutes * 60_000L
            }
            // The offset is subtracted to reach UTC. +0130 is 90 minutes, 5,400,000 ms, so local
            // 12:00 +0130 becomes 10:30 UTC.
            utc - offset
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Reads only the first 19 characters, so fractional seconds or a trailing Z are ignored and
     * the text is always taken as UTC. Any failure gives 0.
     */
    private fun parseUtc(value: String): Long =
        try {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.parse(value.substring(0, 19))?.time ?: 0L
        } catch (_: Exception) {
            0L
        }

    suspend fun reportCategories(
        playlistId: String,
        kind: TvContentKind,
        groups: List<String>,
        token: String,
    ) {
        // Runs the blocking OkHttp call on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val payload = JsonObject().apply {
                addProperty("playlistId", playlistId)
                addProperty("kind", kind.prefsKey)
                add("groups", JsonArray().apply {
                    // At most 5,000 group names are sent; the rest are dropped.
                    groups.take(5000).forEach { add(it) }
                })
            }
            val request = Request.Builder()
                .url("$baseUrl/api/tv/categories")
                .header("Authorization", "Bearer $token")
                .method("PUT", payload.toString().toRequestBody(jsonType))
                .build()
            // A failed status becomes ApiFailure with the server's detail text when the body has
            // one; a success body is ignored.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw ApiFailure(errorMessage(response.body?.string().orEmpty(), response.code), response.code)
                }
            }
        }
    }

    internal suspend fun reportProblem(
        token: String,
        problem: StreamProblem,
        channel: String,
        host: String,
        format: String,
    ) {
        // Each field is cut to a fixed length before sending, and the HTTP status is included only
        // when the problem has one.
        withContext(Dispatchers.IO) {
            val payload = JsonObject().apply {
                addProperty("fault", problem.fault.name)
                addProperty("reason", problem.reason.take(300))
                addProperty("errorCode", problem.errorCode.take(80))
                problem.httpStatus?.let { addProperty("httpStatus", it) }
                addProperty("channel", channel.take(160))
                addProperty("host", host.take(200))
                addProperty("format", format.take(80))
                addProperty("appVersion", "1.9.2")
                // The device string combines manufacturer, model and Android release and is cut to
                // 120 characters.
                addProperty("device", "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}".take(120))
            }
            val request = Request.Builder()
                .url("$baseUrl/api/tv/reports")
                .header("Authorization", "Bearer $token")
                .method("POST", payload.toString().toRequestBody(jsonType))
                .build()
            // The response is closed without checking its status, so only transport errors reach
            // the caller.
            client.newCall(request).execute().close()
        }
    }

    /** Postavke kategorija sa servera (JSON objekt). */
    suspend fun categoryPrefsJson(token: String): JsonObject =
        request("GET", "/api/tv/category-prefs", token)

    /**
     * Called without a token; a missing field gives an empty string.
     */
    suspend fun appPaymentUrl(): String =
        request("GET", "/api/app-info")["appPaymentUrl"]?.asStringOrNull().orEmpty()

    /**
     * Every entry must be an object with id, name and kind, or the call throws. epgUrls keeps only
     * string entries that start with http, and a missing array gives null.
     */
    suspend fun playlists(token: String): List<TvPlaylist> =
        requestArray("GET", "/api/playlists", token).map { element ->
            val obj = element.asJsonObject
            val urls = (obj["epgUrls"] as JsonArray?)
                ?.mapNotNull { it.asStringOrNull() }
                ?.filter { it.startsWith("http") }
            TvPlaylist(obj["id"].asString, obj["name"].asString, obj["kind"].asString, urls)
        }

    suspend fun latestAppRelease(): TvAppRelease? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/static/nor-iptv-update.json")
            .header("Accept", "application/json")
            .build()
        // Redirects are refused, so a 3xx answer counts as a failed check, while 404 means no
        // release has been published and returns null.
        client.newBuilder().followRedirects(false).followSslRedirects(false).build()
            .newCall(request).execute().use { response ->
                if (response.code == 404) return@withContext null
                if (!response.isSuccessful) {
                    throw ApiFailure("Provjera ažuriranja nije uspjela (HTTP ${response.code}).", response.code)
                }
                val body = response.body ?: throw ApiFailure("Server nije vratio podatke o ažuriranju.")
                // A declared length over the limit fails at once. An undeclared length is -1,
                // passes this check, and is enforced by the reading loop below.
                if (body.contentLength() > MAX_UPDATE_METADATA_BYTES) {
                    throw ApiFailure("Podaci o ažuriranju su preveliki.")
                }
                val buffer = Buffer()
                val source = body.source()
                var total = 0L
                while (true) {
                    // Reads up to 8,192 bytes at a time, so at most one chunk past the 64 KiB
                    // limit is buffered before the check fails.
                    val read = source.read(buffer, 8192)
                    if (read < 0) break
                    total += read
                    if (total > MAX_UPDATE_METADATA_BYTES) {
                        throw ApiFailure("Podaci o ažuriranju su preveliki.")
                    }
                }
                val release = try {
                    JsonParser.parseString(buffer.readUtf8()).asJsonObject
                } catch (_: Exception) {
                    throw ApiFailure("Server je vratio neispravne podatke o ažuriranju.")
                }
                // A version code must be a positive integer, and a version name must be non-blank
                // and at most 40 characters; each failure has its own message.
                val versionCode = release["versionCode"]?.asInt?.takeIf { it > 0 }
                    ?: throw ApiFailure("Podacima o ažuriranju nedostaje ispravan broj verzije.")
                val versionName = release["versionName"]?.asString?.takeIf { it.isNotBlank() && it.length <= 40 }
                    ?: throw ApiFailure("Naziv verzije u podacima o ažuriranju nije ispravan.")
                // Only paths under /static/ without ".." or a query are accepted.
                val apkPath = release["apkPath"]?.asString?.takeIf {
                    it.startsWith("/static/") && !it.contains("..") && '?' !in it
                } ?: throw ApiFailure("Putanja APK datoteke u podacima o ažuriranju nije ispravna.")
                val base = Uri.parse(baseUrl)
                // encodedPath replaces the path of baseUrl, so any path prefix in baseUrl is
                // dropped; query and fragment are cleared as well.
                val apkUrl = base.buildUpon().encodedPath(apkPath)
                    .query(null).fragment(null).build()
                // APK se preuzima samo s istog servera, nikad s proizvoljnog hosta iz manifesta.
                if (apkUrl.scheme != base.scheme || apkUrl.host != base.host || apkUrl.port != base.port) {
                    throw ApiFailure("APK ažuriranje mora biti preuzeto sa NOR IPTV servera.")
                }
                TvAppRelease(versionCode, versionName, apkUrl.toString())
            }
    }

    suspend fun downloadAppRelease(context: Context, release: TvAppRelease, onProgress: (Float) -> Unit = {}): Unit = withContext(Dispatchers.IO) {
        // Any earlier download is deleted before starting, so a failed attempt never leaves an old
        // APK in place.
        val target = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "nor-iptv-update.apk").apply { delete() }
        // Data goes to a .part file first and becomes the APK only after a complete, exact-length
        // download.
        val temp = File(target.parentFile, target.name + ".part")
        try {
            val request = Request.Builder().url(release.apkUrl).header("Accept", "application/vnd.android.package-archive").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw ApiFailure("Preuzimanje ažuriranja nije uspjelo (HTTP ${response.code}).", response.code)
                val body = response.body ?: throw ApiFailure("Preuzimanje ažuriranja se prekinulo.")
                // The server must declare a positive length no greater than 100 MiB; chunked or
                // unknown-length responses are refused.
                val total = body.contentLength().takeIf { it > 0 }
                if (total == null || total > MAX_APP_UPDATE_BYTES) throw ApiFailure("APK ažuriranje ima neispravnu veličinu.")
                val source = body.source()
                val bytes = ByteArray(8192)
                var remaining = total
                var downloaded = 0L
                onProgress(0f)
                temp.outputStream().use { output ->
                    while (remaining > 0) {
                        // Each read is capped by the remaining byte count, so no more than the
                        // declared total is ever written.
                        val read = source.read(bytes, 0, minOf(bytes.size.toLong(), remaining).toInt())
                        if (read == -1) throw ApiFailure("Preuzimanje ažuriranja se prekinulo.")
                        output.write(bytes, 0, read); remaining -= read; downloaded += read
                        // Progress runs from 0 to 1. With a 10,000-byte file, after the first
                        // 8,192 bytes the callback gets 0.8192.
                        onProgress(downloaded.toFloat() / total)
                    }
                }
                // Any byte after the declared length means the body did not match its header, and
                // the download fails.
                if (source.read(Buffer(), 1) != -1L) {
                    throw ApiFailure("Preuzimanje ažuriranja se prekinulo.")
                }
            }
            onProgress(1f)
            // renameTo returns false rather than throwing, so the result is checked explicitly.
            if (!temp.renameTo(target)) throw ApiFailure("APK ažuriranje se nije moglo sačuvati.")
        } catch (failure: Throwable) {
            // Every failure, including cancellation, deletes both files and then rethrows the
            // original exception.
            target.delete(); temp.delete(); throw failure
        }
    }

    /**
     * Backend JSON call on the IO dispatcher. The token, when present, is sent as a bearer token.
     */
    private suspend fun request(method: String, path: String, token: String? = null, body: String? = null): JsonObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("$baseUrl$path").header("Accept", "application/json")
        token?.let { builder.header("Authorization", "Bearer $it") }
        // GET carries no body; every other method sends the given body, or "{}" when none is
        // given.
        val requestBody = if (method == "GET") null else (body ?: "{}").toRequestBody(jsonType)
        builder.method(method, requestBody)
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Error bodies are read before the status check so the server's detail message can be
            // shown.
            if (!response.isSuccessful) throw ApiFailure(errorMessage(text, response.code), response.code)
            try {
                // A successful response that is not a JSON object fails with a generic message.
                JsonParser.parseString(text).asJsonObject
            } catch (e: Exception) {
                throw ApiFailure("Server je vratio neispravan odgovor.")
            }
        }
    }

    /**
     * Same flow as request, but always sends a bearer token and expects a JSON array.
     */
    private suspend fun requestArray(method: String, path: String, token: String): JsonArray = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("$baseUrl$path").header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiFailure(errorMessage(text, response.code), response.code)
            try {
                JsonParser.parseString(text).asJsonArray
            } catch (e: Exception) {
                throw ApiFailure("Server je vratio neispravan odgovor.")
            }
        }
    }

    /** Poruka "detail" iz odgovora servera, inače opšta poruka s HTTP kodom. */
    private fun errorMessage(body: String, code: Int): String {
        val detail = try {
            // Non-JSON bodies, bodies that are not objects, and a detail that is not a string all
            // fall back to the generic message with the HTTP code.
            JsonParser.parseString(body).asJsonObject["detail"]?.asString
        } catch (_: Exception) {
            null
        }
        return detail ?: "Greška servera (HTTP $code)."
    }

    /**
     * Returns null for JSON null, and also for objects and for arrays of other than one element, whose asString throws.
     */
    private fun JsonElement.asStringOrNull(): String? =
        if (this is JsonNull) null else try { asString } catch (_: Exception) { null }

    /** Xtream JSON niz se čita element po element; neispravan odgovor daje zadatu poruku. */
    private suspend fun streamXtreamItems(
        url: String,
        failureMessage: String,
        map: (JsonObject) -> TvChannel?,
    ): List<TvChannel> = providerStream(url) { source ->
        val list = ArrayList<TvChannel>()
        // Reads the array one element at a time, so a large provider list is never held as a
        // single JSON tree.
        try {
            JsonReader(InputStreamReader(source.inputStream(), Charsets.UTF_8)).use { reader ->
                reader.beginArray()
                while (reader.hasNext()) {
                    // parseReader consumes exactly one array element from the shared reader.
                    val element = JsonParser.parseReader(reader)
                    if (element is JsonObject) {
                        // Elements that are not objects are skipped, as are objects that map
                        // returns as null.
                        map(element)?.let { list.add(it) }
                    }
                }
                reader.endArray()
            }
            list
        } catch (failure: ApiFailure) {
            // ApiFailure thrown by map or by a nested call keeps its own message.
            throw failure
        } catch (_: Exception) {
            // Any other error, such as a body that is not an array or is cut off partway, becomes
            // the caller's failure message.
            throw ApiFailure(failureMessage)
        }
    }
}
