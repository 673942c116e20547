/*
 * Starts the app the way a launcher does and saves a PNG snapshot of the resulting screen; it is
 * run on demand rather than as a test. Optional `url` and `theme` system properties become the
 * intent's data and the `BrowserTheme.EXTRA` extra. After `HomeActivity` is set up and the main
 * looper is drained, a started `BrowserActivity` is built from the same intent. Whichever screen
 * is current is then drawn into a bitmap and written to the `shot` path. Native graphics mode is
 * what makes the drawing produce real pixels.
 */
package ru.welleza.browser

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Запуск приложения, как его открывает лаунчер: HomeActivity под Robolectric на экране ТВ.
 * Не тест (имя без Test) — запускается README-командой:
 *   mvn -q test -Dtest=Start -Dshot=home.png [-Durl=https://…] [-Dtheme=kids]
 * С адресом домашний экран сразу открывает браузер — снимок тогда с экрана браузера.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class Start {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("url")?.let { intent.data = Uri.parse(it) }
        System.getProperty("theme")?.let { intent.putExtra(BrowserTheme.EXTRA, it) }
        var screen: Activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // This drains posted work, so any activity that Home starts during setup is recorded
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the first started activity is looked at; a screen other than the browser is just
        // logged, and the snapshot stays on Home.
        shadowOf(screen).nextStartedActivity?.let { next ->
            println("Открыт ${next.component?.className} ${next.dataString.orEmpty()}")
            if (next.component?.className == BrowserActivity::class.java.name)
                screen = Robolectric.buildActivity(BrowserActivity::class.java, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = screen.window.decorView
        // At mdpi one dp is one pixel, so the 960×540dp qualifier gives a decor view of about
        // 960×540 pixels to draw.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File(System.getProperty("shot", "home.png")).absoluteFile
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Экран ${screen.javaClass.simpleName}, тема ${BrowserTheme.current(screen).key}, снимок: $file")
    }
}
