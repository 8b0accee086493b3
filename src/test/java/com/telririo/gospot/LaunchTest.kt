/*
 * Checks, under Robolectric, that the application set itself up at start. It also checks that the
 * splash activity opens HomeActivity and finishes, with both map style assets copied byte for byte
 * into the external files directory.
 */
package com.telririo.gospot

import android.app.NotificationManager
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.home.HomeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The launcher activity copies the map style files, then opens the map and finishes. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // App.onCreate found the main process and set itself up.
        assertSame(app, App.instance())
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is MyUncaughtExceptionHandler)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("gospot_new_msg"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash work ends asynchronously, so the looper runs until the activity reports
        // finishing.
        waitUntil("the map screen") { splash.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        for (name in listOf("style.data", "style_extra.data")) {
            // Each copy sits in the external files root with a mapStyle_ prefix, while its asset
            // is under the mapStyle folder.
            val copy = File(app.getExternalFilesDir(null), "mapStyle_$name")
            assertArrayEquals(name, app.assets.open("mapStyle/$name").readBytes(), copy.readBytes())
        }
    }
}
