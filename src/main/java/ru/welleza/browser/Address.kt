package ru.welleza.browser

import java.net.URLEncoder

/** Превращает то, что набрали в строке адреса, в нормальный URL.
 *
 *  Всё, что не похоже на адрес сайта, уходит в поиск Яндекса. */
object Address {

    fun toUrl(typed: String): String {
        val query = typed.trim()
        if (query.isEmpty()) return ""
        val looksLikeDomain = '.' in query || query.contains("localhost")
        // A full http or https address is returned as typed, even with spaces, before any domain
        // or search check.
        if (query.startsWith("http://") || query.startsWith("https://")) return query
        // Any space sends the text to search even with a dot, so "1.5 kg" is a query.
        return if (!looksLikeDomain || query.contains(' ')) {
            // не похоже на домен — уводим в поиск Яндекса
            "https://yandex.ru/search/?text=" + URLEncoder.encode(query, "UTF-8")
        } else {
            "https://$query"
        }
    }
}
