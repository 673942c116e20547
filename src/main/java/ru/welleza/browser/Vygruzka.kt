package ru.welleza.browser

/**
 * Выгрузка закладок: стандартные, свои и удалённые ссылки.
 */
data class Vygruzka(
    val standard: List<Link>,
    val mine: List<Link>,
    val removed: List<Link>
) {
    /** Число стандартных и своих ссылок, без удалённых. */
    val всего get() = standard.size + mine.size

    override fun toString() = "$standard, mine=$mine, removed=$removed)"
}
