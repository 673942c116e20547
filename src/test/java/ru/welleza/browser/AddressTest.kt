package ru.welleza.browser

import org.junit.Assert.assertEquals
import org.junit.Test

/** Правила строки адреса: адрес, домен или поиск. */
class AddressTest {
    @Test fun typedTextBecomesAddressOrSearch() {
        assertEquals("", Address.toUrl("   "))
        assertEquals("http://a b.example", Address.toUrl(" http://a b.example "))
        assertEquals("https://ya.ru/news", Address.toUrl("ya.ru/news"))
        assertEquals("https://localhost:8080", Address.toUrl("localhost:8080"))
        assertEquals("https://yandex.ru/search/?text=1.5+kg", Address.toUrl("1.5 kg"))
        assertEquals("https://yandex.ru/search/?text=%D0%BF%D0%BE%D0%B3%D0%BE%D0%B4%D0%B0", Address.toUrl("погода"))
    }
}
