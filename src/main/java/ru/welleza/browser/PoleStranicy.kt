package ru.welleza.browser

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Мост между страницей и приложением: страница сообщает, когда курсор
 * входит в поле ввода и уходит из него, а приложение вкладывает в поле текст.
 */
class PoleStranicy(
    private val web: WebView,
    private val наПоле: (Поле?) -> Unit
) {
    companion object {
        const val ИМЯ = "DragonPole"
        /**
         * Скрипт слежения за фокусом, ставится на страницу один раз.
         * При входе в поле шлёт его значение, тип и многострочность,
         * при уходе из поля шлёт ушёл().
         */
        val СЛЕЖЕНИЕ = """
            (function () {
              if (window.__dragonPole) return;
              window.__dragonPole = true;
              function поле(e) {
                if (!e) return null;
                var t = (e.tagName || '').toLowerCase();
                if (t === 'input' || t === 'textarea') return e;
                if (e.isContentEditable) return e;
                return null;
              }
              document.addEventListener('focusin', function (ev) {
                var p = поле(ev.target);
                if (!p) return;
                var тип = (p.type || 'text');
                var много = (p.tagName || '').toLowerCase() === 'textarea' || p.isContentEditable;
                var знач = p.isContentEditable ? (p.innerText || '') : (p.value || '');
                DragonPole.встал(знач, тип, !!много);
              }, true);
              document.addEventListener('focusout', function (ev) {
                if (поле(ev.target)) DragonPole.ушёл();
              }, true);
            })();
        """.trimIndent()

        /** Скрипт, который вкладывает текст в активное поле страницы и шлёт
         * события input и change. Переводы строк из текста убираются. */
        fun вложить(текст: String): String {
            val лит = текст
                .replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "").replace("\r", "")
            return """
                (function () {
                  var p = document.activeElement;
                  if (!p) return;
                  var знач = '$лит';
                  if (p.isContentEditable) {
                    p.innerText = знач;
                  } else {
                    var прото = (p.tagName || '').toLowerCase() === 'textarea'
                      ? window.HTMLTextAreaElement.prototype
                      : window.HTMLInputElement.prototype;
                    var сеттер = Object.getOwnPropertyDescriptor(прото, 'value');
                    if (сеттер && сеттер.set) сеттер.set.call(p, знач); else p.value = знач;
                  }
                  p.dispatchEvent(new Event('input', { bubbles: true }));
                  p.dispatchEvent(new Event('change', { bubbles: true }));
                })();
            """.trimIndent()
        }

        /** Скрипт, который нажимает Enter в активном поле и отправляет
         * форму этого поля, если она есть. */
        fun отправить(): String = """
            (function () {
              var p = document.activeElement;
              if (!p) return;
              var нажатие = function (тип) {
                p.dispatchEvent(new KeyboardEvent(тип, {
                  key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true
                }));
              };
              нажатие('keydown'); нажатие('keypress'); нажатие('keyup');
              var форма = p.form || (p.closest ? p.closest('form') : null);
              if (форма && форма.requestSubmit) форма.requestSubmit();
              else if (форма && форма.submit) форма.submit();
            })();
        """.trimIndent()
    }

    /** Поле, в которое встал курсор. */
    data class Поле(
        val значение: String,
        val пароль: Boolean,
        val многострочное: Boolean
    )

    @JavascriptInterface
    fun встал(значение: String, тип: String, многострочное: Boolean) {
        val пар = тип.equals("password", ignoreCase = true)
        web.post { наПоле(Поле(значение, пар, многострочное)) }
    }

    @JavascriptInterface
    fun ушёл() {
        web.post { наПоле(null) }
    }
}
