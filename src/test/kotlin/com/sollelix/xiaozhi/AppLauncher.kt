package com.sollelix.xiaozhi

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import com.sollelix.xiaozhi.stubs.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (Robolectric is the app's host here): starts the stub server, points the app at it, launches
 * MainActivity, lets it run for xiaozhi.run.seconds (default 5), writes target/xiaozhi.png and prints the texts
 * on screen. No surefire pattern matches this class: run it by name, `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @get:Rule val ui = ComposeDriver()

    @Test fun run() {
        val server = StubServer().start()
        System.setProperty("xiaozhi.api.base", server.url)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val until = System.nanoTime() + Integer.getInteger("xiaozhi.run.seconds", 5) * 1_000_000_000L
        while (System.nanoTime() < until) { ui.idle(100); Thread.sleep(20) }
        val png = File("target/xiaozhi.png")
        png.outputStream().use { controller.get().window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Stub server: ${server.url}\nScreenshot: ${png.absolutePath}\nOn screen:\n" + ui.texts().joinToString("\n") { "  $it" })
        controller.close()
        server.shutdown()
    }
}
