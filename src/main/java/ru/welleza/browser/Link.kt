/*
 * Holds a titled link with a time that defaults to 0, and derives two display forms of its URL
 * with the scheme and www removed.
 */
package ru.welleza.browser

data class Link(val title: String, val url: String, val time: Long = 0L) {
    val host: String get() = url.removePrefix("https://")
        .removePrefix("http://").removePrefix("www.").substringBefore('/')

    val short: String get() = url
        .removePrefix("https://")
        .removePrefix("http://")
        .removePrefix("www.")
        .trimEnd('/')
}
