/*
 * Keeps playlist data on disk in encrypted form, and keeps the TV app's small settings in one
 * private SharedPreferences file. Cache reads and writes go through readEncrypted and
 * writeEncrypted, which stream Gson JSON through AES-GCM chunks into files under the app's files
 * directory. Each file is named by a SHA-256 hex of the playlist id plus the content kind. Writers
 * build a temporary file and rename it over the target, and readers delete any file that fails to
 * decrypt, parse or match its request, returning null so callers can refetch. The settings
 * accessors run on the calling thread, while the cache functions switch to the IO dispatcher.
 */
package com.tallevo.app

import android.content.Context
import android.system.Os
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.util.HashSet

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Encrypted local cache for playlist data and TV preferences. Every cache file
 * is encrypted with AES-GCM.
 */
object PlaylistCache {
    private const val PREFERENCES = "nor_playlist_settings"
    private const val AUTO_REFRESH_KEY = "auto_refresh_hours"
    /**
     * Directory under context.filesDir that holds every cache file and the index;
     * writePlaylistIndex and clear(context) treat all of its entries as cache files.
     */
    private const val CACHE_DIRECTORY = "nor_playlist_cache"
    private const val INDEX_FILE = "index.bin"
    private const val CUSTOM_EPG_KEY = "custom_epg_url"

    /** AES-GCM parameters. */
    private const val GCM_IV_LENGTH = 12
    /**
     * 128 bits gives a 16-byte authentication tag appended to each ciphertext, so a full chunk
     * encrypts to CHUNK_SIZE + 16 bytes.
     */
    private const val GCM_TAG_BITS = 128
    /** Chunked format: a magic header, then independently authenticated
     *  chunks, so peak memory is one chunk rather than the whole playlist. */
    private val CHUNKED_MAGIC = "NORC2".toByteArray(Charsets.US_ASCII)
    /**
     * 1 MiB (1048576 bytes) of plaintext per chunk; the reader rejects any stated chunk length
     * above this plus 64.
     */
    private const val CHUNK_SIZE = 1024 * 1024

    /**
     * Allowed auto-refresh intervals in hours; 0 is also the fallback for a missing or unknown
     * stored value.
     */
    private val AUTO_REFRESH_OPTIONS = setOf(0, 6, 12, 24)
    private const val TAG = "NorPlaylistCache"

    private val gson = Gson()

    /**
     * Wrapper so the index file holds a JSON object with a playlists field rather than a bare
     * array.
     */
    data class PlaylistIndex(val playlists: List<TvPlaylist>)

    fun autoRefreshHours(context: Context): Int {
        val hours = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getInt(AUTO_REFRESH_KEY, 0)
        // A stored value outside the allowed set, such as 3, reads back as 0.
        return if (hours in AUTO_REFRESH_OPTIONS) hours else 0
    }

    suspend fun clear(
        context: Context,
        playlistId: String,
        contentKind: TvContentKind
    ) = withContext(Dispatchers.IO) {
        val file = cacheFile(context, playlistId, contentKind)
        // A missing file counts as cleared; only a file that exists and cannot be deleted raises
        // IllegalStateException.
        if (file.exists() && !file.delete()) error("Could not remove the cached playlist.")
    }

    /**
     * The elvis keeps the return type non-null even if the platform call yields null.
     */
    fun clockPosition(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("clock_position", "right") ?: "right"

    fun customEpg(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(CUSTOM_EPG_KEY, "").orEmpty()

    fun favorites(context: Context): List<String> {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Order is stored as a JSON array under "favorites_order"
        val raw = preferences.getString("favorites_order", null)
        if (raw != null) {
            runCatching {
                // The return inside the inline runCatching leaves favorites directly, so a valid
                // array wins; a parse failure, a non-array value or a non-string element is
                // swallowed and falls through to the set.
                return JsonParser.parseString(raw).asJsonArray
                    .map { it.asString }
            }
        }
        // Fallback when no saved order exists: the set sorted alphabetically, so an order of ["b",
        // "a"] would come back as ["a", "b"].
        return preferences.getStringSet("favorites", emptySet()).orEmpty().sorted()
    }

    fun lastList(context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("last_list", null)

    fun lastRunVersion(context: Context): Int =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt("last_run_version", 0)

    fun lastWatched(context: Context): Pair<String, String>? {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Both keys must be present; if either one is missing the result is null rather than a
        // half-filled pair.
        val playlistId = preferences.getString("last_playlist", null) ?: return null
        val channelUrl = preferences.getString("last_channel_url", null) ?: return null
        return playlistId to channelUrl
    }

    /**
     * The key embeds the hashed id, so there is one entry per playlist whatever characters the id
     * contains.
     */
    fun listEpgUrl(context: Context, playlistId: String): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("epg_url_${playlistIdHash(playlistId)}", null)

    /** Reads one independently encrypted catalog type. */
    suspend fun read(
        context: Context,
        playlistId: String,
        contentKind: TvContentKind
    ): CachedPlaylistResult? = withContext(Dispatchers.IO) {
        val file = cacheFile(context, playlistId, contentKind)
        if (!file.isFile) return@withContext null
        try {
            val cached = readEncrypted(file, CachedPlaylist::class.java)
            // File names carry only a hash, so the stored id and kind are compared with the
            // request; a mismatching file is deleted and treated as a miss.
            if (cached.playlistId == playlistId && cached.contentKind == contentKind) {
                CachedPlaylistResult(cached.items, cached.updatedAt)
            } else {
                file.delete()
                null
            }
        } catch (error: Exception) {
            // Any failure, such as a wrong GCM tag, a truncated file, bad JSON or a null result,
            // deletes the file so later reads do not hit it again.
            Log.w(TAG, "Discarding unreadable local playlist cache.", error)
            file.delete()
            null
        }
    }

    /**
     * Returns null both when no index exists and when it is unreadable; an unreadable index is
     * deleted.
     */
    suspend fun readPlaylistIndex(context: Context): List<TvPlaylist>? = withContext(Dispatchers.IO) {
        val file = indexFile(context)
        if (!file.isFile) return@withContext null
        try {
            readEncrypted(file, PlaylistIndex::class.java).playlists
        } catch (error: Exception) {
            Log.w(TAG, "Discarding unreadable local playlist index.", error)
            file.delete()
            null
        }
    }

    fun refreshOnStart(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("refresh_on_start", true)

    fun resumeLastChannel(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean("resume_last_channel", true)

    /** Commits synchronously and throws if the value cannot be saved. */
    fun setAutoRefreshHours(context: Context, hours: Int) {
        // Rejects anything but 0, 6, 12 or 24 with IllegalArgumentException before touching
        // storage.
        require(hours in AUTO_REFRESH_OPTIONS) { "Unsupported playlist auto-refresh interval." }
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException; the other setters use apply and report nothing.
        check(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putInt(AUTO_REFRESH_KEY, hours)
                .commit()
        ) { "Could not save the playlist auto-refresh setting." }
    }

    fun setClockPosition(context: Context, position: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString("clock_position", position).apply()
    }

    fun setCustomEpg(context: Context, url: String) {
        // Stored trimmed, so "  x  " is saved as "x".
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString(CUSTOM_EPG_KEY, url.trim()).apply()
    }

    fun setFavorites(context: Context, keys: List<String>) {
        val arr = JsonArray()
        // The ordered JSON copy drops repeats and keeps the first position of each key.
        keys.distinct().forEach { arr.add(it) }
        // Both forms go in one edit, so favorites reads the ordered array when it is present and
        // uses the set only as a fallback.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString("favorites_order", arr.toString())
            .putStringSet("favorites", HashSet(keys)).apply()
    }

    fun setLastList(context: Context, playlistId: String?) {
        // SharedPreferences treats a null string as a removal, so passing null clears the
        // remembered list.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString("last_list", playlistId).apply()
    }

    fun setLastRunVersion(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putInt("last_run_version", versionCode).apply()
    }

    fun setLastWatched(context: Context, playlistId: String, channelUrl: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString("last_playlist", playlistId)
            .putString("last_channel_url", channelUrl)
            .apply()
    }

    fun setListEpgUrl(context: Context, playlistId: String, url: String?) {
        // Uses the same hashed key as listEpgUrl; a null url removes the entry.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putString("epg_url_${playlistIdHash(playlistId)}", url).apply()
    }

    fun setRefreshOnStart(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean("refresh_on_start", enabled).apply()
    }

    fun setResumeLastChannel(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean("resume_last_channel", enabled).apply()
    }

    fun setShowLogos(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean("show_logos", enabled).apply()
    }

    fun showLogos(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("show_logos", true)

    /** Atomically replaces a cache entry as a single unit. */
    suspend fun write(
        context: Context,
        playlistId: String,
        contentKind: TvContentKind,
        items: List<TvChannel>,
        updatedAtMillis: Long = System.currentTimeMillis()
    ) = withContext(Dispatchers.IO) {
        val cached = CachedPlaylist(playlistId, contentKind, updatedAtMillis, items)
        // cacheFile is resolved on the IO thread, and resolving it also creates the cache
        // directory if needed.
        writeEncrypted(context, cacheFile(context, playlistId, contentKind), cached)
    }

    /** Writes the items only when they differ from the cached ones; returns whether a write happened. */
    suspend fun writeIfChanged(
        context: Context,
        playlistId: String,
        contentKind: TvContentKind,
        items: List<TvChannel>
    ): Boolean {
        // read deletes a corrupt or mismatching file and yields null, which never equals items, so
        // such a file is always rewritten.
        val existing = read(context, playlistId, contentKind)
        // Compares the lists element by element with TvChannel equality; the timestamp is not
        // compared, so an unchanged list keeps its old updatedAt.
        if (existing?.items == items) return false
        write(context, playlistId, contentKind, items)
        return true
    }

    /** Stores the playlist list and removes cache files of playlists no longer in it. */
    suspend fun writePlaylistIndex(
        context: Context,
        playlists: List<TvPlaylist>
    ) = withContext(Dispatchers.IO) {
        // The index is written before the cleanup, so a failed write throws and leaves all cache
        // files in place.
        writeEncrypted(context, indexFile(context), PlaylistIndex(playlists))
        val activeHashes = playlists.map { playlistIdHash(it.id) }.toSet()
        // Cache names look like "<hash>_<kind>.bin", so the text before the first underscore is
        // the playlist hash; a name without an underscore, other than index.bin, is compared whole
        // and therefore removed. Failed deletions are ignored here.
        cacheDirectory(context).listFiles()
            ?.filter { it.name != INDEX_FILE && it.name.substringBefore('_') !in activeHashes }
            ?.forEach(File::delete)
    }

    /**
     * Removes every entry in the cache directory, the index included; it stops at the first file
     * that cannot be deleted and leaves the rest.
     */
    suspend fun clear(context: Context) = withContext(Dispatchers.IO) {
        cacheDirectory(context).listFiles()?.forEach { file ->
            if (!file.delete()) error("Could not remove a cached playlist.")
        }
    }

    // Reads either the chunked format or the old single AES-GCM blob
    // ([IV][ciphertext+tag]).
    private fun <T : Any> readEncrypted(file: File, type: Class<T>): T =
        file.inputStream().use { fileInput ->
            val input = DataInputStream(fileInput.buffered(65536))
            // The mark limit equals the number of bytes read next, so reset can still rewind to
            // the start when the header is not the magic.
            input.mark(CHUNKED_MAGIC.size)
            // A file shorter than the magic ends here with EOFException, which read and
            // readPlaylistIndex treat as unreadable.
            val magic = ByteArray(CHUNKED_MAGIC.size).also { input.readFully(it) }
            val plain: InputStream = if (magic.contentEquals(CHUNKED_MAGIC)) {
                ChunkedDecryptInputStream(input)
            } else {
                // Old format: rewind and decrypt the whole file as one GCM stream.
                input.reset()
                // The old layout is a 12-byte IV followed by one ciphertext with its tag,
                // decrypted as a single stream.
                val iv = ByteArray(GCM_IV_LENGTH).also { input.readFully(it) }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, TokenStore.encryptionKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
                CipherInputStream(input, cipher)
            }
            // Closing plain also closes the underlying file stream, which use on fileInput then
            // closes a second time.
            plain.use {
                // Gson returns null for an empty document, which becomes IllegalArgumentException
                // here.
                InputStreamReader(it, Charsets.UTF_8).use { reader ->
                    requireNotNull(gson.fromJson(reader, type)) { "The local playlist cache contains no data." }
                }
            }
        }

    /** Encrypts [value] into a temporary file and renames it over [destination]. */
    private fun writeEncrypted(context: Context, destination: File, value: Any?) {
        // The nanosecond suffix keeps writers of the same destination from sharing a temporary
        // file, and the file sits in the same directory so the rename never crosses file systems.
        val tempFile = File(destination.parentFile, "${destination.name}.${System.nanoTime()}.tmp")
        try {
            tempFile.outputStream().use { fileOutput ->
                DataOutputStream(fileOutput.buffered(65536)).let { out ->
                    out.write(CHUNKED_MAGIC)
                    // Closing the writer flushes its encoder and closes the chunk stream, which
                    // writes the last chunk and the zero end marker; the rename must come after
                    // this.
                    OutputStreamWriter(ChunkedEncryptOutputStream(out), Charsets.UTF_8).use { writer ->
                        if (value != null) gson.toJson(value, value.javaClass, gson.newJsonWriter(writer))
                        else gson.toJson(gson.newJsonWriter(writer))
                    }
                }
            }
            // rename replaces an existing destination in one step, so readers see either the old
            // file or the complete new one.
            Os.rename(tempFile.absolutePath, destination.absolutePath)
        } finally {
            // After a successful rename the temporary name is gone, so this only removes what a
            // failed write left behind.
            if (tempFile.exists()) tempFile.delete()
        }
    }

    private fun cacheDirectory(context: Context): File {
        val directory = File(context.filesDir, CACHE_DIRECTORY)
        // Runs on every cache access, so the directory is recreated if something removed it.
        if (!directory.isDirectory && !directory.mkdirs()) {
            error("Could not create the local playlist cache directory.")
        }
        return directory
    }

    private fun cacheFile(context: Context, playlistId: String, kind: TvContentKind): File =
        File(cacheDirectory(context), "${playlistIdHash(playlistId)}_${kind.name.lowercase()}.bin")

    private fun indexFile(context: Context): File =
        File(cacheDirectory(context), INDEX_FILE)

    // Hex SHA-256 of the playlist id, used in cache file names and preference keys.
    private fun playlistIdHash(playlistId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(playlistId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Decrypts chunk-by-chunk: each chunk authenticates itself, and only one is
     *  held in memory at a time — the whole file is never plaintext at once. */
    class ChunkedDecryptInputStream(private val input: DataInputStream) : InputStream() {
        /**
         * Holds the current decrypted chunk, and position indexes its next unread byte; both start
         * empty so the first read loads a chunk.
         */
        private var chunk = ByteArray(0)
        private var position = 0
        private var finished = false

        /**
         * A chunk is a 4-byte big-endian length, a 12-byte IV, then that many bytes of ciphertext
         * and tag; a length of 0 ends the stream.
         */
        private fun nextChunk(): Boolean {
            if (finished) return false
            val length = input.readInt()
            // After the end marker, finished stays set, so later reads return -1 without touching
            // input again.
            if (length == 0) {
                finished = true
                return false
            }
            // A full chunk is CHUNK_SIZE + 16 bytes, and a negative or huge length from a damaged
            // file is rejected before any buffer is allocated.
            require(length in 1..(CHUNK_SIZE + 64)) { "Corrupt cache chunk." }
            val iv = ByteArray(GCM_IV_LENGTH).also { input.readFully(it) }
            val ciphertext = ByteArray(length).also { input.readFully(it) }
            // doFinal checks the tag for this chunk alone and throws on any altered byte, so bad
            // data never reaches the reader.
            chunk = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, TokenStore.encryptionKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            }.doFinal(ciphertext)
            position = 0
            return true
        }

        override fun read(): Int {
            // Loops because a decrypted chunk may be empty; -1 comes only after the end marker,
            // and the mask keeps bytes in 0..255.
            while (position >= chunk.size) if (!nextChunk()) return -1
            return chunk[position++].toInt() and 0xFF
        }

        override fun read(b: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            while (position >= chunk.size) if (!nextChunk()) return -1
            // Returns at most what remains of the current chunk, so a read may return fewer bytes
            // than asked, as InputStream allows.
            val count = minOf(length, chunk.size - position)
            System.arraycopy(chunk, position, b, offset, count)
            position += count
            return count
        }

        override fun close() = input.close()
    }

    /** Encrypts in fixed-size chunks as the writer streams text through gson —
     *  memory stays bounded to one chunk instead of the serialized playlist. */
    class ChunkedEncryptOutputStream(private val out: DataOutputStream) : OutputStream() {
        /**
         * Plaintext staging buffer of one chunk; count is how many bytes it currently holds.
         */
        private val buffer = ByteArray(CHUNK_SIZE)
        private var count = 0

        private fun flushChunk() {
            // An empty buffer produces no chunk, so close after an exact multiple of CHUNK_SIZE
            // emits no empty one.
            if (count == 0) return
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // With no parameters the cipher draws a fresh random IV for each chunk; the reader
            // reads back exactly GCM_IV_LENGTH bytes, so it relies on that IV being 12 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, TokenStore.encryptionKey())
            val encrypted = cipher.doFinal(buffer, 0, count)
            // Writes the fields in the order ChunkedDecryptInputStream.nextChunk reads them:
            // length, IV, then ciphertext with tag.
            out.writeInt(encrypted.size)
            out.write(cipher.iv)
            out.write(encrypted)
            count = 0
        }

        override fun write(b: Int) {
            // A full buffer is flushed only when another byte arrives, so a full last chunk waits
            // for close.
            if (count == buffer.size) flushChunk()
            buffer[count++] = b.toByte()
        }

        override fun write(b: ByteArray, offset: Int, length: Int) {
            var written = 0
            while (written < length) {
                if (count == buffer.size) flushChunk()
                // Copies as much as fits; with 1048000 bytes buffered and 1000 to write, 576 fill
                // the chunk, it is flushed on the next pass, and the other 424 start the next
                // chunk.
                val take = minOf(length - written, buffer.size - count)
                System.arraycopy(b, offset + written, buffer, count, take)
                count += take
                written += take
            }
        }

        override fun close() {
            flushChunk()
            // The zero length is the end marker; without it the reader hits EOF inside readInt and
            // the file is discarded.
            out.writeInt(0)
            out.flush()
            // Closes the DataOutputStream and with it the file stream.
            out.close()
        }
    }
}
