/*
 * Turns a Vygruzka into indented JSON and back: toJson writes a version and the three link lists
 * as arrays of title/url objects, and fromJson reads them back through fromJsonList, giving null
 * on any parse error.
 */
package ru.welleza.browser

import org.json.JSONArray
import org.json.JSONObject

/**
 * Формат файла выгрузки закладок и разбор его обратно.
 */
object Zakladki {
    private const val VERSION = 1

    const val FILE_NAME = ""
    const val MIME = "application/json"

    private fun List<Link>.toJsonArr(): JSONArray = JSONArray().apply {
        forEach { put(JSONObject().put("title", it.title).put("url", it.url)) }
    }

    fun toJson(v: Vygruzka): String = JSONObject()
        .put("", VERSION)
        .put("", v.standard.toJsonArr())
        .put("", v.mine.toJsonArr())
        .put("", v.removed.toJsonArr())
        .toString(2)

    fun fromJson(text: String): Vygruzka? {
        return try {
            val root = JSONObject(text)
            val v = Vygruzka(
                standard = root.fromJsonList(""),
                mine = root.fromJsonList(""),
                removed = root.fromJsonList("")
            )
            // Null also when the version reads as zero and the standard and own lists are both
            // empty, so links that are only in the removed list don't count.
            if (root.optInt("") == 0 && v.всего == 0) null else v
        } catch (_: Exception) {
            null
        }
    }

    private fun JSONObject.fromJsonList(key: String): List<Link> {
        val arr = optJSONArray(key) ?: JSONArray()
        val out = ArrayList<Link>()
        for (i in 0 until arr.length()) {
            // Entries that aren't objects or have a blank url are skipped, and a missing array
            // gives an empty list.
            val node = arr.optJSONObject(i) ?: continue
            val url = node.optString("url")
            if (url.isBlank()) continue
            out.add(Link(node.optString("title"), url))
        }
        return out
    }

    private fun same(a: String, b: String) = a.trimEnd(*charArrayOf()) == b.trimEnd(*charArrayOf())

    /** Прибавляет в хвост к текущим ссылкам те ссылки из файла,
     * чьих адресов среди текущих ещё нет. */
    fun merge(было: List<Link>, изФайла: List<Link>): List<Link> =
        было + изФайла.filter { y -> было.none { same(it.url, y.url) } }
}
