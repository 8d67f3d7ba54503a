package com.obvilio.vonatdroid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of the app's start: Robolectric launches MainActivity as Android would, the user
 * grants the permissions it asks for, then the main looper runs for a while so background work
 * lands. Saves target/screenshot.png and prints the texts on screen.
 * Options: -Dtab=navigation_map (a bottom tab), -Dlocation=47.56,19.11 (a location fix).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val activity = startApp(System.getProperty("tab")?.let { app.resources.getIdentifier(it, "id", app.packageName) })
        System.getProperty("location")?.split(",")?.let { (lat, lon) -> simulateLocation(lat.toDouble(), lon.toDouble()) }
        repeat(Integer.getInteger("seconds", 10) * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        printTexts(root)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("screen: " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
