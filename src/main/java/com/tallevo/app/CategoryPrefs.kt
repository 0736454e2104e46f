package com.tallevo.app

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest

data class CategoryPrefs(
    val lists: Map<String, Map<String, KindPrefs>> = emptyMap(),
    val pinSalt: String = "",
    val pinHash: String = "",
) {
    /**
     * A null list key, an unknown list or a missing kind all fall back to KindPrefs.DEFAULT.
     */
    fun forList(listKey: String?, kind: TvContentKind): KindPrefs =
        listKey?.let { lists[it]?.get(kind.prefsKey) } ?: KindPrefs.DEFAULT

    fun pinMatches(pin: String): Boolean {
        // No PIN stored yet: only the default code is accepted.
        if (pinHash.isBlank()) return pin == "0000"
        // The stored hash is lowercase hex SHA-256 of "salt:pin", 64 characters for the 32 bytes.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$pinSalt:$pin".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return digest == pinHash
    }

    companion object {
        private const val STORE = "nor_category_prefs"

        fun fromJson(json: JsonObject): CategoryPrefs {
            // Non-string array entries are dropped instead of failing the whole parse.
            fun names(obj: JsonObject, key: String): List<String> =
                (obj.get(key) as JsonArray?)?.mapNotNull { runCatching { it.asString }.getOrNull() } ?: emptyList()
            // Non-object kind entries are skipped, but every list key is still stored, even with
            // no kinds.
            val lists = HashMap<String, Map<String, KindPrefs>>()
            (json.get("lists") as JsonObject?)?.entrySet()?.forEach { (listKey, kinds) ->
                val byKind = HashMap<String, KindPrefs>()
                (kinds as? JsonObject)?.entrySet()?.forEach { (kindKey, prefs) ->
                    val obj = prefs as? JsonObject ?: return@forEach
                    // A missing or non-boolean lockAdult defaults to true.
                    byKind[kindKey] = KindPrefs(
                        hidden = names(obj, "hidden").toSet(),
                        order = names(obj, "order"),
                        locked = names(obj, "locked").toSet(),
                        lockAdult = obj.get("lockAdult")?.let { runCatching { it.asBoolean }.getOrNull() } ?: true,
                    )
                }
                lists[listKey] = byKind
            }
            return CategoryPrefs(
                lists = lists,
                pinSalt = json.get("pinSalt")?.let { runCatching { it.asString }.getOrNull() } ?: "",
                pinHash = json.get("pinHash")?.let { runCatching { it.asString }.getOrNull() } ?: "",
            )
        }

        /**
         * A missing value or any parse failure yields default prefs instead of throwing.
         */
        fun load(context: Context): CategoryPrefs = runCatching {
            val raw = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("json", null)
            raw?.let { fromJson(JsonParser.parseString(it).asJsonObject) }
        }.getOrNull() ?: CategoryPrefs()

        /**
         * The JSON is stored as given, and apply writes it asynchronously.
         */
        fun save(context: Context, json: JsonObject) {
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit().putString("json", json.toString()).apply()
        }
    }
}
