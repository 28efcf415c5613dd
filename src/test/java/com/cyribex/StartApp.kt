/*
 * Builds MainActivity with Robolectric under the screen size and density set by the qualifiers. It
 * then idles the main looper, draws the decor view into a bitmap and saves it as a PNG.
 * StandInsRule keeps its servers and printer running for the whole start.
 */
package com.cyribex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.cyribex.stubs.StandInBluetoothPrinter
import com.cyribex.stubs.StandInsRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does: MainActivity under Robolectric, with the stand-ins
 * running (iCash, template and paper servers, keystore, a printer on Bluetooth), and writes the
 * first screen to target/first-screen.png. Not part of the test suite (its name matches none of
 * Surefire's patterns); the README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInBluetoothPrinter::class], qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val standIns = StandInsRule(bonded = true)

    @Test
    fun start() {
        // setup() takes the activity through create, start and resume with a visible window, and
        // use closes the controller at the end.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            shadowOf(Looper.getMainLooper()).idle()
            val root = controller.get().window.decorView
            // The bitmap takes the decor view's laid-out size, which follows from the
            // w411dp-h891dp-xhdpi qualifiers.
            val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(screen))
            // A relative path, resolved against the working directory the test runs in.
            val file = File("target/first-screen.png")
            file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("First screen: ${file.absolutePath}")
        }
    }
}
