package com.raldedor.mobilemonitor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.raldedor.mobilemonitor.data.Event
import com.raldedor.mobilemonitor.data.dao
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on this host: `mvn -B test -Dtest=Start`. Robolectric plays the device; the app runs
 * with its real classes and the stand-ins of stubs/. One event is stored first, then MainActivity opens
 * each of its four screens, prints the texts it shows and writes target/screen-<n>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    init {
        dao(ApplicationProvider.getApplicationContext()).insertBlocking(
            Event(ts = System.currentTimeMillis(), type = "BATTERY", payload = "{\"level\":87}")
        )
    }

    @get:Rule(order = 0) val host = AppReset()  // starts the manifest's androidx.startup provider (WorkManager)
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        listOf("Linha do tempo", "Mapa", "Estatísticas", "Ajustes").forEachIndexed { n, tab ->
            app.onNodeWithText(tab).performClick()
            app.waitForIdle()
            Thread.sleep(300)  // the day's events come through a Room Flow on another thread
            app.waitForIdle()
            val texts = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            walk(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("== $tab ==\n" + texts.joinToString("\n"))
            val view = app.activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            File("target/screen-$n.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
