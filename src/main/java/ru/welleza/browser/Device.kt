package ru.welleza.browser

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView

/** Сведения об устройстве: версия движка WebView и признаки Сбер-устройств. */
object Device {

    /** Основная версия движка WebView: Chrome/NN из user agent, иначе из
     *  версии пакета WebView. 0 — определить не удалось. */
    fun engineVersion(context: Context): Int {
        return try {
            val ua = WebSettings.getDefaultUserAgent(context)
            Regex("Chrome/(\\d+)").find(ua)?.groupValues?.get(1)?.toInt() ?: byPackage()
        } catch (_: Throwable) {
            byPackage()
        }
    }

    private fun byPackage(): Int = try {
        if (Build.VERSION.SDK_INT >= 26)
            // For example, versionName "83.0.4103.106" gives 83. A non-numeric major part gives 0.
            WebView.getCurrentWebViewPackage()?.versionName?.substringBefore('.')?.toIntOrNull() ?: 0
        else 0
    } catch (_: Throwable) { 0 }

    /** Движок старше ENGINE_MIN; неизвестная версия (0) старой не считается. */
    fun isEngineOld(context: Context): Boolean {
        val v = engineVersion(context)
        // With ENGINE_MIN 80, versions 1 to 79 are old.
        return v in 1..(ENGINE_MIN - 1)
    }

    /** Признаки устройства Сбер: WebView из пакета ru.sberdevices.*, модель
     *  00269, производитель или установленный пакет ru.sberdevices.services. */
    fun isSber(context: Context): Boolean {
        val brand = Build.MANUFACTURER.orEmpty().lowercase()
        val model = Build.MODEL.orEmpty().lowercase()
        // Any single sign is enough.
        return sberWebView() || model == "00269" ||
            "sberdevices" in brand || "sei robotics" in brand || sberServices(context)
    }

    const val ENGINE_MIN = 80

    /** WebView поставляется из пакета ru.sberdevices.* (проверяется с API 26). */
    private fun sberWebView(): Boolean {
        return try {
            Build.VERSION.SDK_INT >= 26 &&
                (WebView.getCurrentWebViewPackage()?.packageName ?: "")
                    .startsWith("ru.sberdevices")
        } catch (_: Throwable) { false }
    }

    /** Установлен ли пакет ru.sberdevices.services. */
    private fun sberServices(context: Context): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which gives
            // false.
            context.packageManager.getPackageInfo("ru.sberdevices.services", 0)
            true
        } catch (_: Exception) {
            false
        }
    }
}
