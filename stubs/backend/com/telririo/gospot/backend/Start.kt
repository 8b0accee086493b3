// The start, part of the backend replacement (a stand-in for the app's server and the device that hosts the
// app): `mvn -q test-compile exec:java@start` starts the backend, then plays the host under Robolectric:
// launches SplashActivity, follows it to HomeActivity, gives the device a location in the places table's first
// city, waits for the ambient city, prints the visible texts and saves a screenshot to target/ where native
// graphics can draw.
package com.telririo.gospot.backend

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amap.api.services.geocoder.PlaceTable
import com.telririo.gospot.R
import com.telririo.gospot.SplashActivity
import com.telririo.gospot.home.HomeActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

fun main() {
    Backend.ensureStarted()
    // nativeruntime-dist-compat draws only on x86_64; elsewhere the host runs without the picture.
    val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
    val result = JUnitCore().run(Request.method(StartHost::class.java, if (native) "withScreenshot" else "withoutScreenshot"))
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartHost {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun withScreenshot() = host(true)

    @Test
    fun withoutScreenshot() = host(false)

    private fun host(screenshot: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val intent = waitFor("SplashActivity to start HomeActivity") { shadowOf(splash).nextStartedActivity }
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()

        val place = PlaceTable.PLACES.first()
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = place.latitude; longitude = place.longitude; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        println("[start] device location: ${place.latitude}, ${place.longitude} (${place.city} ${place.name})")
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        val city: TextView = home.findViewById(R.id.ambient_city)
        var fixes = 0
        waitFor("the ambient city") {
            // a fix every second of device time, as a receiver delivers them
            if (fixes++ % 20 == 0) locationManager.simulateLocation(location)
            city.text.toString().ifBlank { null }
        }
        repeat(50) { step() } // let the answers that follow (city data, recommended call-ups, markers) settle
        // the screen: the activity's window, and the dialogs shown over it (such as the update notice)
        val windows = listOf(home.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        println("[start] the screen shows:")
        windows.forEach { printTexts(it) }
        if (!screenshot) return println("[start] screenshot skipped: no native graphics on ${System.getProperty("os.arch")}")
        try {
            val root = windows[0]
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            for (dialog in windows.drop(1)) { // centred over the dimmed activity, as the window manager places them
                canvas.drawColor(0x99000000.toInt())
                canvas.save()
                canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
                dialog.draw(canvas)
                canvas.restore()
            }
            val file = File(System.getProperty("build.dir") ?: "target", "start-home.png").absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[start] screenshot saved: $file")
        } catch (e: Throwable) {
            println("[start] screenshot skipped: $e")
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) {
            val name = if (view.id == View.NO_ID) view.javaClass.simpleName else view.resources.getResourceEntryName(view.id)
            println("  $name: ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    /** Runs the main looper for 50 ms of device time, and gives the network threads a moment. */
    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }

    private fun <T> waitFor(what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline) {
            step()
            value()?.let { return it }
        }
        throw AssertionError("timed out waiting for $what")
    }
}
