/*
 * Keeps site icons as PNG files in an app-private "icons" folder, one per sanitized host,
 * downloads the missing ones and derives a tint color from them. fetchAll picks hosts that have no
 * file and are not in the failure list, then runs fetch for each on four threads. fetch tries four
 * candidate URLs in order through download, stores the first bitmap at least 16 px wide via save,
 * and otherwise appends the host to _failed.txt. dominantColor reads the stored file and caches
 * its result in a companion map shared by every instance, and blend and tintPart mix that color
 * with a theme color.
 */
package ru.welleza.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Icons(context: Context) {
	
	private val dir = File(context.filesDir, "icons").apply { mkdirs() }
	private val failedFile = File(dir, "_failed.txt")

	/**
	 * Example: "Mail.Example.com:8080" is lowercased, and its colon becomes "_", giving
	 * "mail.example.com_8080.png".
	 */
	private fun file(host: String): File =
			File(dir, host.lowercase().replace(Regex("[^a-z0-9.-]"), "_") + ".png")

	/**
	 * A missing file has length 0, so an empty file also counts as having no icon.
	 */
	fun has(host: String): Boolean = file(host).length() > 0
	fun load(host: String): Bitmap? =
			if (has(host)) BitmapFactory.decodeFile(file(host).path) else null

	/**
	 * A stored icon is replaced only by a strictly wider one: with 32 px stored, a new 32 px
	 * bitmap is skipped and a 64 px one is written.
	 */
	fun save(host: String, bmp: Bitmap?) {
			if (bmp == null || host.isBlank()) return
			if (bmp.width < 16) return  // Защита от мелкого мусора
			val old = load(host)
			if (old != null && old.width >= bmp.width) return
			file(host).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
			Log.i(TAG, "значок $host: ${bmp.width}×${bmp.height} сохранён")
	}

	/** Хосты, значки которых не нашлись. Их не запрашиваем повторно. */
	private fun failed(): MutableSet<String> =
			if (failedFile.exists()) failedFile.readLines().filter { it.isNotBlank() }.toMutableSet()
			else mutableSetOf()

	/**
	 * Appending can repeat a host, and failed() merges the repeats into a set.
	 */
	private fun markFailed(host: String) { failedFile.appendText(host + "\n") }
	fun forgetFailures() { failedFile.delete() }

//Собирает только те хосты, у которых ещё нет файла, и грузит их в 4 потока.
//Каждый запрос имеет таймаут 5 секунд
fun fetchAll(urls: List<String>, retryFailed: Boolean = false): Boolean {
	// retryFailed only ignores the list for this call and leaves the file in place; forgetFailures
	// deletes it.
	val known = if (retryFailed) emptySet() else failed()
	// distinctBy keeps the first URL seen for each host, after blank hosts, hosts with a file and
	// listed failures are dropped.
	val want = urls.map { Link("", it).host to it }
			.filter { (h, _) -> h.isNotBlank() && !has(h) && h !in known }
			.distinctBy { it.first }
	// false here means the same as "nothing downloaded".
	if (want.isEmpty()) return false
	
	val pool = Executors.newFixedThreadPool(4)
	val results = want.map { (host, url) -> pool.submit<Boolean> { fetch(host, url) } }
	// shutdown still runs queued tasks, and the 30 s wait is for the whole batch; get() below
	// still blocks on any task that is running, and any stops at the first true without waiting on
	// the rest.
	pool.shutdown()
	pool.awaitTermination(30, TimeUnit.SECONDS)
	
	// Если хоть один значок скачан - сигналим наверх для перерисовки
	return results.any { runCatching { it.get() }.getOrDefault(false) }
}

	private fun fetch(host: String, url: String): Boolean {
		
		val candidates = buildList {
				val base = url.removeSuffix("/")
				val scheme = if (base.startsWith("http://")) "http://" else "https://"
				val origin = scheme + base.removePrefix("https://").removePrefix("http://").substringBefore('/')
				add("сайт apple-touch-icon" to "$origin/apple-touch-icon.png")
				add("сайт favicon.ico" to "$origin/favicon.ico")
				add("DuckDuckGo" to "https://icons.duckduckgo.com/ip3/$host.ico")
				add("Google S2" to "https://www.google.com/s2/favicons?domain=${host}&sz=128")
		}
		
		for ((name, iconUrl) in candidates) {
			val (bmp, reason) = download(iconUrl)
			// This is the same 16 px floor that save uses, so a bitmap accepted here is not then
			// dropped by save.
			if (bmp != null && bmp.width >= 16) {
				save(host, bmp)
				Log.i(TAG, "значок $host: взят — $name")
				return true
			}
			Log.i(TAG, "значок $host: $name — $reason")
		}
		// Reached only after all four candidates fail; the host is then skipped by fetchAll until
		// forgetFailures or retryFailed.
		markFailed(host)
		Log.w(TAG, "значок $host: не вышло нигде, остаётся буква")
		return false
	}

	
/** Возвращает картинку или причину неудачи (код ответа, тип контента, ошибку). */
	
	private fun download(u: String): Pair<Bitmap?, String> { return try {
					val conn = (URL(u).openConnection() as HttpURLConnection).apply {
							// These timeouts apply to each candidate, so one host can take up to
							// four connect and read waits.
							connectTimeout = 5000
							readTimeout = 5000
							instanceFollowRedirects = true
							setRequestProperty("User-Agent",
									"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36")
					}
					val code = conn.responseCode
					val type = conn.contentType ?: ""
					if (code != 200) { conn.disconnect(); return null to "ответ $code" }
					if (!type.startsWith("image", ignoreCase = true) && !u.endsWith(".ico")) { conn.disconnect(); return null to "не картинка ($type)" }
					val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
					if (bmp == null) null to "картинка не читается" else bmp to "ок"
			} catch (e: Exception) {
					// The message is cut to 80 characters, and a null message leaves only the
					// class name.
					null to "${e.javaClass.simpleName}: ${e.message?.take(80) ?: ""}"
	} }

	/** Доминирующий цвет значка. Принимает только цветной, не серый и не прозрачный. */
	fun dominantColor(host: String): Int? {
			// A stored 0 means "no color found", so such a host returns null without being scanned
			// again; a host with no file is never cached.
			colorCache[host]?.let { return it.takeIf { c -> c != 0 } }
			val bmp = load(host) ?: return null
			val small = try {
					// Scaling with filtering to 16×16 gives 256 averaged samples.
					Bitmap.createScaledBitmap(bmp, 16, 16, true)   // 256 пикселей
			} catch (e: Throwable) { return null }
			val count = HashMap<Int, Int>()
			for (x in 0 until small.width) for (y in 0 until small.height) {
					val c = small.getPixel(x, y)
					if (Color.alpha(c) < 128) continue                       // прозрачное - мимо
					val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
					val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
					if (mx > 235 && mn > 235) continue                        // почти белое - мимо
					if (mx < 30) continue                                     // почти чёрное - мимо
					if (mx - mn < 18 && mx in 60..200) continue               // серое - мимо
					// Each channel is rounded down to a multiple of 32: (200, 100, 37) becomes key
					// 0xC06020.
					val k = ((r / 32 * 32) shl 16) or ((g / 32 * 32) shl 8) or (b / 32 * 32)
					count[k] = (count[k] ?: 0) + 1
			}
			val best = count.maxByOrNull { it.value }?.key
			// Opaque alpha is added, so even the all-zero bucket gives a non-zero 0xFF000000.
			val argb = if (best == null) 0 else (0xFF shl 24) or best
			colorCache[host] = argb
			return argb.takeIf { it != 0 }
	}
	
	companion object {
		const val TAG = "DragonBrowser"

		/** Доля значка в подложке: четверть на тёмной теме, треть на светлой. */
		const val TINT_PART = 0.25f
		private const val TINT_PART_LIGHT = 0.33f

		private val colorCache = HashMap<String, Int>()

		/** Имя картинки в ресурсах для этого хоста, или 0, если такой картинки нет. */
		fun tileImage(context: Context, host: String): Int {
				val name = "tile_" + host.lowercase().replace(Regex("[^a-z0-9]"), "_")
				return context.resources.getIdentifier(name, "drawable", context.packageName)
		}

		/** Рисуется ли значок как большое пятно. Буква - нет. */
		fun isBig(bmp: Bitmap?): Boolean = bmp != null && bmp.width >= 160

		/** Смешивает два цвета. part - вес первого. */
		private fun blendMix(part: Float, a: Int, b: Int): Int =
				(a * part + b * (1 - part)).toInt().coerceIn(0, 255)

		/**
		 * Example: icon red 200, theme red 20, part 0.25 gives 200·0.25 + 20·0.75 = 65.
		 */
		fun blend(iconColor: Int, themeColor: Int, part: Float): Int = Color.rgb(
				blendMix(part, Color.red(iconColor), Color.red(themeColor)),
				blendMix(part, Color.green(iconColor), Color.green(themeColor)),
				blendMix(part, Color.blue(iconColor), Color.blue(themeColor))
		)

		/** Доля значка по яркости фона: на светлом фоне больше, на тёмном меньше. */
		fun tintPart(themeColor: Int): Float {
				// Luma with 0.299/0.587/0.114 weights in integer thousandths: white gives 255, so
				// 0.33; (30,30,30) gives 30, so 0.25.
				val lum = (Color.red(themeColor) * 299 + Color.green(themeColor) * 587 + Color.blue(themeColor) * 114) / 1000
				return if (lum > 140) TINT_PART_LIGHT else TINT_PART
		}
	}
}
