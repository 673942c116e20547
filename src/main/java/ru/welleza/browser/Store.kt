/*
 * Keeps three lists of Link records (standard, the user's own, and visit history) as JSON array
 * files in the app's internal storage. No list is cached in memory: every public method reads the
 * whole file, changes the list and rewrites the file. The constructor first migrates older files
 * and then merges DEFAULTS into the standard list. A separate file remembers which standard links
 * the user deleted, so later merges do not bring them back. History is newest-first, capped at
 * HISTORY_LIMIT, and grouped into calendar-day buckets through dayKey.
 */
package ru.welleza.browser

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранилище трёх списков:
 *  • «Стандартные» — готовые полезные закладки.
 *  • «Мои» — закладки, которые пользователь добавляет сам.
 *  • «История» — посещённые страницы (для автоподбора при вводе адреса и журнала).
 * Всё — простые JSON-файлы во внутреннем хранилище.
 */
class Store(context: Context) {

    private val standardFile = File(context.filesDir, "standard.json")
    private val mineFile = File(context.filesDir, "mine.json")
    private val historyFile = File(context.filesDir, "history.json")

    // старые файлы — переносим при миграции
    private val oldBookmarks = File(context.filesDir, "bookmarks.json")
    private val oldRecent = File(context.filesDir, "recent.json")

    // стандартные ссылки, которые пользователь удалил — чтобы потом не вернулись
    private val removedFile = File(context.filesDir, "standard_removed.json")

    /**
     * Order matters: migrate creates standardFile before syncDefaults reads it. If syncDefaults
     * ran first on a fresh install, it would read an empty list and record every default as
     * removed.
     */
    init {
        migrate()
        syncDefaults()
    }

    private fun migrate() {
        if (!standardFile.exists()) {
            if (oldBookmarks.exists()) {
                val old = read(oldBookmarks)
                // Old bookmarks are split by URL. Entries matching a DEFAULTS URL become the
                // standard list and the rest become the user's own. If none match, the full
                // DEFAULTS list is written, and an existing mineFile is never overwritten.
                val std = old.filter { l -> DEFAULTS.any { same(it.url, l.url) } }
                val mine = old.filter { l -> DEFAULTS.none { same(it.url, l.url) } }
                write(standardFile, std.ifEmpty { DEFAULTS })
                if (mine.isNotEmpty() && !mineFile.exists()) write(mineFile, mine)
                oldBookmarks.delete()
            } else {
                write(standardFile, DEFAULTS)
            }
        }
        if (!historyFile.exists() && oldRecent.exists()) {
            val now = System.currentTimeMillis()
            // Old recent entries carry no usable time, so each gets a synthetic one a minute apart
            // in list order. Index 0 gets now and index 2 gets now minus 120000, which keeps them
            // newest-first.
            val h = read(oldRecent).mapIndexed { i, l -> l.copy(time = now - i * 60_000L) }
            write(historyFile, h)
            oldRecent.delete()
        }
    }

    /** Подмешиваем новые стандартные ссылки, но НЕ возвращаем те, что пользователь удалил. */
    private fun syncDefaults() {
        val cur = read(standardFile)
        if (!removedFile.exists()) {
            // первый запуск с этой логикой: всё, чего сейчас не хватает, считаем удалённым
            write(removedFile, DEFAULTS.filter { d -> cur.none { same(it.url, d.url) } })
        }
        val removed = read(removedFile)
        val merged = mergeDefaults(cur, removed)
        // The file is rewritten only when URL order or titles actually differ, which avoids a disk
        // write on every start.
        if (merged.map { it.url } != cur.map { it.url } || merged.map { it.title } != cur.map { it.title }) {
            write(standardFile, merged)
        }
    }

    // ---------- стандартные ----------
    fun standard(): List<Link> = read(standardFile)
    fun removeStandard(url: String) {
        // The entry is looked up before the rewrite so its title can go into the removed list. An
        // entry is added there only if its URL is not already listed.
        val removed = standard().firstOrNull { same(it.url, url) }
        write(standardFile, standard().filterNot { same(it.url, url) })
        if (removed != null) {
            val list = read(removedFile)
            if (list.none { same(it.url, url) }) write(removedFile, list + removed)
        }
    }
    fun renameStandard(url: String, title: String) =
        write(standardFile, standard().map { if (same(it.url, url)) it.copy(title = title) else it })
    fun moveStandard(url: String, delta: Int) = write(standardFile, moved(standard(), url, delta))

    // ---------- мои ----------
    fun mine(): List<Link> = if (mineFile.exists()) read(mineFile) else emptyList()
    fun isMine(url: String): Boolean = mine().any { same(it.url, url) }
    /**
     * Adding an existing URL drops the old entry and appends the new one, so the link moves to the
     * end with the new title.
     */
    fun addMine(link: Link) { write(mineFile, mine().filterNot { same(it.url, link.url) } + link) }
    fun removeMine(url: String) = write(mineFile, mine().filterNot { same(it.url, url) })
    fun renameMine(url: String, title: String) =
        write(mineFile, mine().map { if (same(it.url, url)) it.copy(title = title) else it })
    fun moveMine(url: String, delta: Int) = write(mineFile, moved(mine(), url, delta))

    // ---------- недавние сайты ----------
    /** Сайты из истории — одна плитка на сайт (по хосту), новые первыми. */
    fun recentSites(limit: Int = 8): List<Link> =
        history().distinctBy { it.host }.take(limit)

    /**
     * Автоподбор по введённому началу: совпадения с «Моими», «Стандартными» и адресами/
     * заголовками в истории.
     */
    fun suggest(typed: String): List<Link> {
        val q = typed.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        // The order of concatenation sets priority: distinctBy keeps the first entry per exact
        // url, so a match in mine() wins over the same URL from history.
        val candidates = mine() + standard() + history()
        return candidates
            .filter {
                it.title.lowercase().startsWith(q) ||
                it.short.lowercase().startsWith(q) ||
                it.host.lowercase().startsWith(q)
            }
            .distinctBy { it.url }
    }

    /** Закладка / считается ли страница сохранённой (мои или стандартные). */
    fun isBookmarked(url: String): Boolean = isMine(url) || standard().any { same(it.url, url) }

    // ---------- история ----------
    fun history(): List<Link> = if (historyFile.exists()) read(historyFile) else emptyList()

    fun touchHistory(link: Link) {
        // Blank and about: pages are never recorded.
        if (link.url.isBlank() || link.url.startsWith("about:")) return
        val now = System.currentTimeMillis()
        val entry = link.copy(time = now)
        // одну и ту же страницу за день не дублируем — поднимаем наверх
        val rest = history().filterNot { same(it.url, link.url) && sameDay(it.time, now) }
        write(historyFile, listOf(entry) + rest.take(HISTORY_LIMIT - 1))
    }

    fun clearHistory() = write(historyFile, emptyList())

    /** История, сгруппированная по дням, новые дни первыми. */
    fun historyByDay(): List<Pair<String, List<Link>>> {
        val now = System.currentTimeMillis()
        val fmt = SimpleDateFormat("", Locale(""))
        val map = LinkedHashMap<Long, MutableList<Link>>()
        // Within each day, items keep history order, newest first.
        for (l in history()) map.getOrPut(dayKey(l.time)) { mutableListOf() }.add(l)
        // Keys are year * 1000 + day of year, so 2024 day 5 gives 2024005, and sorting the numbers
        // descending orders days newest first.
        return map.entries.sortedByDescending { it.key }.map { (key, items) ->
            val title = when (key) {
                dayKey(now) -> ""
                dayKey(now - 86_400_000L) -> ""
                else -> fmt.format(Date(items.first().time))
            }
            title to items
        }
    }

    /**
     * Calendar.getInstance uses the default time zone, so day boundaries are local. Day of year
     * never exceeds 366, so keys from different years cannot collide.
     */
    private fun dayKey(t: Long): Long = Calendar.getInstance().run {
        timeInMillis = t
        get(Calendar.YEAR) * 1000L + get(Calendar.DAY_OF_YEAR)
    }

    private fun sameDay(a: Long, b: Long): Boolean = dayKey(a) == dayKey(b)

    // ---------- общее ----------
    private fun moved(list: List<Link>, url: String, delta: Int): List<Link> {
        val l = list.toMutableList()
        val i = l.indexOfFirst { same(it.url, url) }
        val j = i + delta
        // A missing URL or a target outside the list is a no-op. With 3 items, moving index 2 by
        // +1 gives j = 3, so the list is returned unchanged. Index 1 with delta -1 is removed and
        // reinserted at 0.
        if (i < 0 || j < 0 || j >= l.size) return list
        val item = l.removeAt(i)
        l.add(j, item)
        return l
    }

    private fun same(a: String, b: String) = a.trimEnd(*charArrayOf()) == b.trimEnd(*charArrayOf())

    /**
     * Any failure, including a missing file or malformed JSON, yields an empty list. Entries with
     * a blank url are dropped, and a missing time becomes 0.
     */
    private fun read(f: File): List<Link> = try {
        val arr = JSONArray(f.readText())
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Link(o.optString("title"), o.optString("url"), o.optLong("time"))
        }.filter { it.url.isNotBlank() }
    } catch (e: Exception) {
        emptyList()
    }

    private fun write(f: File, list: List<Link>) {
        val arr = JSONArray()
        for (l in list) {
            val o = JSONObject().put("title", l.title).put("url", l.url)
            // A time of 0 is left out of the file, and read turns it back into 0.
            if (l.time > 0) o.put("time", l.time)
            arr.put(o)
        }
        // The whole file is replaced on each write, with 2-space indentation.
        f.writeText(arr.toString(2))
    }

    companion object {
        const val HOME_URL = "https://sitehub.example/tv"
        const val HOME_SHORT = "sitehub.example/tv"
        private const val HISTORY_LIMIT = 200

        /** Оставляет текущие стандартные, кроме удалённых, и добавляет недостающие из DEFAULTS. */
        fun mergeDefaults(current: List<Link>, removed: List<Link>): List<Link> {
            fun same(a: String, b: String) = a.trimEnd(*charArrayOf()) == b.trimEnd(*charArrayOf())

            val eligible = DEFAULTS.filter { d -> removed.none { same(it.url, d.url) } }
            val kept = current.filter { c -> eligible.any { same(it.url, c.url) } }
            val added = eligible.filter { d -> current.none { same(it.url, d.url) } }
            return kept + added
        }

        val DEFAULTS = listOf(
            Link("", "https://ya.ru"),
            Link("Google", "https://www.google.com"),
            Link("YouTube", "https://www.youtube.com"),
            Link("RUTUBE", "https://rutube.ru"),
            Link("", ""),
            Link("", "https://yandex.ru/pogoda"),
            Link("", "https://www.kinopoisk.ru"),
            Link("Sitehub", "https://sitehub.example"),
        )
    }
}
