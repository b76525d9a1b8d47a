/*
 * A JUnit entry point that shows the app screen by screen: it launches through AppHarness, waits
 * until more than three texts are visible, then sends each named key as a down and up event to the
 * top activity. After each key it settles, so a newly opened activity becomes current, and prints
 * and saves that screen.
 */
package com.bridador.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import com.bridador.tv.AppHarness.screenTexts
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host, not a test: launches the app against the stand-in backend, presses the
 * keys named in the "keys" property (UP DOWN LEFT RIGHT CENTER BACK) in turn, and after the launch
 * and each key prints the texts on screen and saves target/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppHost {
    @Test
    fun run() {
        val controller = AppHarness.launch()
        val activity = controller.get()
        // The property is split on spaces or commas and blanks are dropped; with the property
        // unset only the launch screen is shown.
        val keys = System.getProperty("keys").orEmpty().split(' ', ',').filter { it.isNotBlank() }
        AppHarness.waitFor(30) { activity.screenTexts().size > 3 }
        show(activity, 0, "launch")
        keys.forEachIndexed { index, name ->
            val code = KeyEvent.keyCodeFromString("KEYCODE_" + if (name.uppercase() in listOf("UP", "DOWN", "LEFT", "RIGHT", "CENTER")) "DPAD_${name.uppercase()}" else name.uppercase())
            // The current activity is read again for each key, because the previous key may have
            // opened another activity.
            val current = AppHarness.current ?: activity
            current.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            current.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            AppHarness.settle()
            show(AppHarness.current ?: activity, index + 1, name)
        }
    }

    private fun show(activity: android.app.Activity, index: Int, step: String) {
        val root = activity.window.decorView
        println("── screen $index after $step ──")
        AppHarness.texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        // Each size is at least 1 because a decor view that has not been laid out has zero width
        // or height, which createBitmap rejects.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen-$index.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
