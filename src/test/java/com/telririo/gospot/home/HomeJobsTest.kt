package com.telririo.gospot.home

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.amap.api.maps.MapView
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.backend.Backend
import com.telririo.gospot.common.util.MapUtils
import com.telririo.gospot.home.view.BottomView
import com.telririo.gospot.home.view.wheelView.WheelView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var controller: ActivityController<HomeActivity>? = null
    private val home get() = controller!!.get()
    private val bottom get() = home.findViewById<BottomView>(R.id.bottomView)
    private val wheel get() = home.findViewById<WheelView>(R.id.wheelView)

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun open(lat: Double, lng: Double): HomeActivity {
        Backend.ensureStarted()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitUntil("the map") { home.findViewById<MapView>(R.id.mapView).visibility == View.VISIBLE }
        locate(lat, lng)
        waitUntil("the first fix") { home.getMyLocation() != null }
        return home
    }

    /** The device at the AMap point (lat, lng): the fix is given in GPS coordinates, as a phone gives it. */
    private fun locate(lat: Double, lng: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = MapUtils.WGSLat(lat, lng)
        fix.longitude = MapUtils.WGSLon(lat, lng)
        fix.time = System.currentTimeMillis()
        fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        fix.accuracy = 5f
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

    private fun dump() {
        for (id in listOf(R.id.ambient_city, R.id.ambient_text, R.id.bottomView_top_tv, R.id.bottomView_top_btn,
                R.id.bottomView_middle_tv, R.id.bottomView_bottom_tv, R.id.bottomView_middle_btn)) {
            val v = home.findViewById<TextView>(id)
            println("VIEW ${home.resources.getResourceEntryName(id)} vis=${v.visibility} '${v.text}'")
        }
        println("WHEEL type=${bottom.mWheelType} count=${wheel.adapterItemCount} sel=${wheel.rawSelectedPosition} items=${wheel.adapter?.items?.map { it.title }}")
        println("TOAST ${toast()}")
    }

    @Test
    fun cityAmbient() {
        open(30.2590, 120.1519)
        waitUntil("the ambient city") { text(R.id.ambient_city) == "杭州" }
        Thread.sleep(2000)
        for (i in 0..50) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        dump()
    }
}
