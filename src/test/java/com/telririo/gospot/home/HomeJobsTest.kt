/*
 * Drives HomeActivity under Robolectric against the local backend, as a user would. open grants
 * location, builds the activity and feeds a simulated GPS position, and close sleeps, idles and
 * destroys it; the tests also call close midway to reopen as another user. idleFor advances the
 * main looper in 16 ms steps and draws the window each step, so the wheel animates. tap, touch,
 * tapWheel, tapMap and dragSheetUp turn screen positions into MotionEvents, while markers and
 * table read the activity's state by reflection and from adapters.
 */
package com.telririo.gospot.home

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.account.EditUserInfoActivity
import com.telririo.gospot.account.LoginActivity
import com.telririo.gospot.account.OpenNotificationActivity
import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.backend.Backend
import com.telririo.gospot.callup.CallUpPostActivity
import com.telririo.gospot.chat.ChatListActivity
import com.telririo.gospot.common.dto.user.UserConfigDTO
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.MapUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.home.adapter.ProgressAdapter
import com.telririo.gospot.home.model.BottomModel
import com.telririo.gospot.home.model.MarkerData
import com.telririo.gospot.home.view.BottomView
import com.telririo.gospot.home.view.MarkerType
import com.telririo.gospot.home.view.WheelType
import com.telririo.gospot.home.view.wheelView.WheelView
import com.telririo.gospot.interest.model.InterestModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date

/** The home map run as a user runs it, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    /**
     * Each getter looks its view up again on every use, so after close and open it points at the
     * new activity; home throws while no activity is open.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<HomeActivity>? = null
    private val home get() = controller!!.get()
    private val bottom get() = home.findViewById<BottomView>(R.id.bottomView)
    private val wheel get() = home.findViewById<WheelView>(R.id.wheelView)
    private val map get() = home.findViewById<MapView>(R.id.mapView)

    @After
    fun close() {
        // @After runs this again after a test has already called close, and then only the sleep
        // and the null checks run.
        Thread.sleep(300) // the answers on their way land first
        // Delivers queued answers on the main looper before the activity is destroyed.
        controller?.let { shadowOf(Looper.getMainLooper()).idle() }
        controller?.pause()?.stop()?.destroy()
        // Cleared so that the next open builds a fresh activity and a second close does nothing.
        controller = null
    }

    /** Opens the home map with location allowed, the device at the AMap point (lat, lng); [beforeFix] runs before the first fix. */
    private fun open(lat: Double, lng: Double, beforeFix: () -> Unit = {}) {
        Backend.ensureStarted()
        // Granted before setup, so the activity can ask for location as soon as it is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The simulated position is sent only once the map shows; before that, beforeFix can press
        // buttons while the device has no location.
        waitUntil("the map") { map.visibility == View.VISIBLE }
        beforeFix()
        val fix = Location(LocationManager.GPS_PROVIDER) // a phone gives GPS coordinates
        fix.latitude = MapUtils.WGSLat(lat, lng)
        fix.longitude = MapUtils.WGSLon(lat, lng)
        // Stamped with both the wall clock and the elapsed-realtime clock, so the position reads
        // as current.
        fix.time = System.currentTimeMillis()
        fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // The first position is expected to load the recommend wheel.
        waitUntil("the first fix and its wheel") { home.getMyLocation() != null && bottom.mWheelType == WheelType.RECOMMEND }
    }

    /** Lets [ms] of the clock pass, the screen drawing a frame every 16 ms (the wheel turns as it draws). */
    private fun idleFor(ms: Long) {
        // A 1×1 bitmap suffices: the draw only runs the views' drawing code, and its pixels are
        // discarded.
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // ms is cut down to whole frames: 600 gives 37 frames, or 592 ms, and anything under 16
        // does nothing.
        repeat((ms / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            home.window.decorView.draw(canvas)
        }
    }

    private fun tap(view: View, x: Float, y: Float) {
        // Both events share one down time, and the up follows 50 ms later, so the pair reads as a
        // short tap; x and y are relative to the view, since the events go to it directly.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Taps wheel item [i] where it is drawn: an item not selected turns to the centre, the selected one acts. */
    private fun tapWheel(i: Int) {
        idleFor(600) // the wheel turns in as it opens
        // Bounds are where the item was last drawn, which is why the wheel first gets 600 ms to
        // finish turning.
        val b = wheel.itemStates[i].bounds
        tap(wheel, b.exactCenterX(), b.exactCenterY())
        idleFor(800)
    }

    /** Taps the map [dy] px above its centre; with the camera panned to [at] first, it taps the marker there. */
    private fun tapMap(at: LatLng? = null, dy: Float = 4f) {
        // After the pan, 1200 ms lets the camera settle and the markers for the new area load.
        at?.let { map.map.moveCamera(CameraUpdateFactory.newLatLng(it)); idleFor(1200) }
        // With a pan and dy 0, the tap hits the camera centre, where the chosen marker now sits; a
        // nonzero dy moves the tap off the centre.
        tap(map, map.width / 2f, map.height / 2f - dy)
        // A real sleep, because backend answers arrive on other threads, not on the paused main
        // looper.
        Thread.sleep(300) // the answers it asks for
        idleFor(1200)
    }

    /**
     * Six zoom-up clicks; unreadBadgeMessageButtonAndZoom checks that each click adds 2 levels.
     */
    private fun zoomIn() = repeat(6) { home.findViewById<View>(R.id.map_ll_right_bottom).let { home.onMapZoomUpClick(it) } }

    /** Touches [view]'s centre through its window's [root] as a finger does: down, moves by (ms after the down, dy), up. */
    private fun touch(root: View, view: View, vararg moves: Pair<Long, Float>) {
        // Window coordinates, because the events go through root, which passes them down to
        // whatever view lies under the point.
        val xy = IntArray(2).also { view.getLocationInWindow(it) }
        val x = xy[0] + view.width / 2f
        var y = xy[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // dy adds up: the moves (10, 20), (200, 2), (400, 2) leave the finger 24 px lower, fast at
        // first and then slow.
        for ((ms, dy) in moves) { y += dy; root.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, x, y, 0)) }
        // moves must not be empty, since last() throws on an empty array; the up comes 10 ms after
        // the last move.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + moves.last().first + 10, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Drags the open sheet up from [from] (its wheel), through the window as a finger does: it opens high with the menu. */
    private fun dragSheetUp(from: View = wheel) {
        // Six moves 100 ms apart, each 40 px upward: 240 px over 600 ms.
        touch(home.window.decorView, from, *Array(6) { 100L * (it + 1) to -40f })
        idleFor(800)
    }

    /** Expands the menu by its first row when collapsed, then clicks the row with this text. */
    private fun menu(text: String) {
        val lv = home.findViewById<ListView>(R.id.home_lv_menu)
        // Row 0 opens a collapsed menu; the click on the chosen row follows.
        if (!home.mMenuAdapter.isOpen) lv.performItemClick(null, 0, 0)
        // Throws if no row has this text, which fails the test.
        val pos = (0 until home.mMenuAdapter.count).first { home.mMenuAdapter.getItem(it)!!.text == text }
        lv.performItemClick(null, pos, pos.toLong())
        idleFor(300)
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(300)
    }

    @Suppress("UNCHECKED_CAST")
    private fun markers(): List<MarkerData> = (HomeActivity::class.java.getDeclaredField("mMarkers").apply { isAccessible = true }
        .get(home) as List<Marker>).filter { !it.isRemoved }.map { it.`object` as MarkerData }

    private fun MarkerData.json() = data as JSONObject
    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
    private fun started() = shadowOf(home).nextStartedActivity
    private fun table() = (home.findViewById<RecyclerView>(R.id.bottom_recyclerView).adapter as ProgressAdapter).items.map { it.textBefore }

    /** Leaves a footprint at the device through the locate button and TRACE item, the tag set before. */
    private fun leaveFootprint() {
        // With a footprint tag already saved, the TRACE tap uploads at once;
        // locateButtonLeavesAFootprint saves null instead and gets the tag popup.
        SharedPreferencesUtils.saveUserConfig(UserConfigDTO(SharedPreferencesUtils.getUserId(), 0, 1))
        home.findViewById<View>(R.id.ambient_locate).performClick()
        // The 所在位置 text shows that the location lookup has answered.
        waitUntil("the location") { text(R.id.bottomView_bottom_tv).startsWith("所在位置") }
        tapWheel(0)
        waitUntil("the upload") { TestSupport.toasted("足迹已留下") }
    }

    /** A new user with a footprint at (lat, lng); the map is closed again. Returns the phone. */
    private fun userWithFootprint(aka: String, gender: Int, lat: Double, lng: Double): String {
        val phone = TestSupport.newUser(aka, gender)
        open(lat, lng)
        leaveFootprint()
        // Closes the map so that the next open, often as another user, starts a fresh activity.
        close()
        return phone
    }

    private fun login(phone: String) {
        var done = false
        // The callback asserts success and passes msg as the failure message.
        UserModel.INSTANCE.login(phone, "secret1") { ok, msg -> assertTrue(msg, ok); done = true }
        waitUntil("the login") { done }
    }

    @Test
    fun nearbyMarkersFollowTheCamera() {
        // Gender 2 is what footprintMarkerOpensTheUserWheel later reads back as 她.
        userWithFootprint("Marker", 2, 23.1321, 113.3234)
        TestSupport.newUser("Viewer")
        open(23.1321, 113.3234)
        waitUntil("the footprint marker") { markers().any { it.type == MarkerType.FOOTPRINT && it.json().getString("aka") == "Marker" } }
        zoomIn()
        idleFor(1000)
        map.map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(39.9087, 116.3975))) // a pan to 北京: 广州 leaves the answer
        // After the pan, the nearby answer no longer includes this footprint, and its marker must
        // be removed.
        waitUntil("the marker removed") { markers().none { it.json().getString("aka") == "Marker" } }
    }

    @Test
    fun cityAmbientOpensTheRecommendWheel() {
        open(30.2445, 120.1703)
        // The ambient shows the short city name, while the recommend item passes the full name 杭州市
        // on.
        waitUntil("the ambient") { text(R.id.ambient_city) == "杭州" && text(R.id.ambient_text).startsWith("街头氛围 | 超过") }
        waitUntil("the city table") { table() == listOf("当前召集", "工作室") }
        assertEquals(WheelType.RECOMMEND, bottom.mWheelType)
        assertEquals("杭州", text(R.id.bottomView_top_btn))
        tapWheel(0)
        assertEquals("杭州市", started().getStringExtra("city"))
        close()
        open(10.0, 150.0) // the sea: outside the places table
        waitUntil("out of range") { text(R.id.ambient_city) == "超出服务范围" }
    }

    @Test
    fun footprintMarkerOpensTheUserWheel() {
        val other = userWithFootprint("Lily", 2, 30.6555, 104.0810)
        // Lily logs in so the interest is added to her account; the 2 given here comes back as
        // typeId at the end.
        login(other)
        var added = false
        InterestModel.INSTANCE.addUserInterest(UserInterestDTO(null, SharedPreferencesUtils.getUserId(), 0, 2, 2015)) { ok, _ -> added = ok }
        waitUntil("the interest") { added }
        TestSupport.newUser("Me")
        open(30.6555, 104.0810)
        waitUntil("the marker") { markers().any { it.json().getString("aka") == "Lily" } }
        idleFor(1000)
        // The viewer's position is the footprint's point, so a tap near the centre lands on Lily's
        // marker without a pan.
        tapMap()
        assertEquals(WheelType.USER, bottom.mWheelType)
        assertEquals("AKA Lily", text(R.id.bottomView_top_tv))
        assertTrue(text(R.id.bottomView_bottom_tv), text(R.id.bottomView_bottom_tv).startsWith("她是滑板新人 · "))
        waitUntil("the interests and badges") { wheel.adapterItemCount == 3 }
        assertEquals(listOf("她的名片", "她的兴趣", "集结徽章"), wheel.adapter!!.items.map { it.title })
        val broadcasts = LocalBroadcastManager.getInstance(app) // my own card and interests changed: her card stays
        // sendBroadcastSync delivers before it returns, so the assertions below already see any
        // reaction.
        listOf("USER_INFO_CHANGE", "INTEREST_CHANGE").forEach { broadcasts.sendBroadcastSync(Intent(it)) }
        assertEquals("AKA Lily", text(R.id.bottomView_top_tv))
        assertEquals(listOf("她的名片", "她的兴趣", "集结徽章"), wheel.adapter!!.items.map { it.title })
        tapWheel(0)
        assertEquals("Lily", started().getStringExtra("aka"))
        // The first tap on item 1 only turns it to the centre; its middle button then opens the
        // interest.
        tapWheel(1)
        assertEquals("兴趣详情", text(R.id.bottomView_middle_btn))
        home.findViewById<View>(R.id.bottomView_middle_btn_container).performClick()
        assertEquals(2, started().getIntExtra("typeId", 0))
    }

    @Test
    fun mapTapOffersToLaunchACallUp() {
        TestSupport.newUser("Launcher")
        open(39.9140, 116.4103)
        zoomIn()
        // A tap 30 px above the centre, with no marker under it, offers the launch wheel for the
        // building near that point.
        tapMap(dy = 30f)
        assertEquals(WheelType.LAUNCH_CALLUP, bottom.mWheelType)
        waitUntil("the building") { text(R.id.bottomView_bottom_tv).matches(Regex("距你\\d+米 · 王府井")) }
        tapWheel(0)
        assertEquals("王府井", started().getStringExtra("building"))
        BottomModel.INSTANCE.mBuilding = "" // locating failed: refused
        tapWheel(0)
        assertTrue(TestSupport.toasted("定位失败，请重新选择位置"))
        // The refused launch starts nothing.
        assertNull(started())
    }

    @Test
    fun locateButtonLeavesAFootprint() {
        TestSupport.newUser("Tracer")
        SharedPreferencesUtils.saveUserConfig(null) // no footprint tag yet
        open(30.2590, 120.1519) { home.findViewById<View>(R.id.ambient_locate).performClick() } // no fix yet: nothing to recentre on
        // Once the location has arrived, the locate button opens the TRACE wheel.
        home.findViewById<View>(R.id.ambient_locate).performClick()
        assertEquals(WheelType.TRACE, bottom.mWheelType)
        waitUntil("the location") { text(R.id.bottomView_bottom_tv) == "所在位置 · 断桥" }
        tapWheel(0)
        // With no saved config, tapping the TRACE item shows the tag popup instead of uploading.
        val pop = shadowOf(app).latestPopupWindow!!
        val role = pop.contentView.findViewById<View>(R.id.footprint_new)
        val save = pop.contentView.findViewById<View>(R.id.footprint_bt_save)
        save.performClick() // no role yet: nothing saved
        touch(pop.contentView.rootView, role, 10L to 20f, 200L to 2f, 400L to 2f) // a quick start, released at rest: stays
        touch(pop.contentView.rootView, role, 10L to 1f) // a tap that jitters a pixel picks the role
        idleFor(400)
        save.performClick() // this role needs a type too
        // A role alone is not enough: the popup stays open and no config is saved.
        assertTrue(pop.isShowing)
        assertNull(SharedPreferencesUtils.getUserConfig())
        // Picking the first interest type completes the tag, so the next save uploads.
        pop.contentView.findViewById<GridView>(R.id.interest_grid).performItemClick(null, 0, 0)
        save.performClick()
        waitUntil("the upload") { TestSupport.toasted("足迹已留下") }
        assertEquals("#是滑板新人#", text(R.id.bottomView_top_btn))
        waitUntil("the launch wheel") { bottom.mWheelType == WheelType.LAUNCH_CALLUP }
        waitUntil("the own marker") { markers().any { it.json().getLongValue("userId") == SharedPreferencesUtils.getUserId() } }
    }

    @Test
    fun mineWheelAndMenu() {
        SharedPreferencesUtils.logout() // the preferences outlive a test: start logged out
        open(31.1955, 121.4375)
        // Logged out, the head button sends the user to login.
        home.findViewById<View>(R.id.head).performClick()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        close()
        userWithFootprint("Mine", 1, 31.1955, 121.4375)
        open(31.1955, 121.4375)
        val me = SharedPreferencesUtils.getUserId()
        waitUntil("the own marker") { markers().any { it.json().getLongValue("userId") == me } }
        home.findViewById<View>(R.id.head).performClick()
        idleFor(800)
        assertEquals(WheelType.MINE, bottom.mWheelType)
        assertEquals(listOf("我的名片", "添加兴趣", "集结徽章"), wheel.adapter!!.items.map { it.title })
        // Selects the badge item, whose middle button then activates the badge.
        tapWheel(2)
        touch(home.window.decorView, home.findViewById(R.id.bottomView_middle_btn_container), 10L to 1f) // 激活徽章, jittering a pixel
        waitUntil("the activation") { text(R.id.bottomView_middle_tv).matches(Regex("NO.\\d+ 激活者")) }
        touch(home.window.decorView, wheel, 10L to 20f, 200L to 2f, 400L to 2f) // a quick start, released at rest: stays
        idleFor(800)
        // A drag released at rest leaves the sheet open.
        assertTrue(bottom.isShow())
        wheel.reload(ArrayList(wheel.adapter!!.items.take(2))) // fewer items than the selected position
        idleFor(400)
        // The selection is clamped to the last item, index 1.
        assertEquals(1, wheel.rawSelectedPosition)
        dragSheetUp()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.home_lv_menu).visibility)
        menu("编辑名片")
        assertEquals(EditUserInfoActivity::class.java.name, started().component!!.className)
        menu("隐藏足迹")
        confirm()
        waitUntil("hidden") { SharedPreferencesUtils.getUserInfo()?.hide == 1 }
        // A zero zoom leaves the view unchanged but still moves the camera, which reloads the
        // markers.
        map.map.moveCamera(CameraUpdateFactory.zoomBy(0f))
        waitUntil("the own marker gone") { markers().none { it.json().getLongValue("userId") == me } }
        home.findViewById<View>(R.id.head).performClick()
        idleFor(800)
        dragSheetUp(home.findViewById(R.id.bottomView_middle_tv)) // from a text row
        menu("取消隐藏")
        waitUntil("shown again") { SharedPreferencesUtils.getUserInfo()?.hide == 0 }
        menu("退出登陆")
        // Logging out from the menu also closes the sheet.
        waitUntil("logged out") { !SharedPreferencesUtils.isLogin() && !bottom.isShow() }
    }

    @Test
    fun callUpMarkerAndItsOwner() {
        val owner = TestSupport.newUser("Owner")
        open(22.5431, 114.0579)
        zoomIn()
        tapMap(dy = 20f)
        waitUntil("the building") { BottomModel.INSTANCE.mBuilding == "市民中心" }
        var made = false
        // One hour ahead, in the format callUp is given.
        val at = DateUtils.format(Date(System.currentTimeMillis() + 3600_000), "yyyy-MM-dd HH:mm:ss")
        // format can return null, hence the !!.
        BottomModel.INSTANCE.callUp("jam", 1, at!!, "1F") { ok, msg -> assertTrue(msg, ok); made = true }
        waitUntil("the call-up") { made }
        tapMap(dy = -60f) // beside the new call-up's pin
        tapWheel(0) // one open call-up at a time: refused
        assertTrue(TestSupport.toasted("你已发起了一个召集"))
        close()
        TestSupport.newUser("Joiner")
        open(22.5431, 114.0579)
        waitUntil("the call-up marker") { markers().any { it.type == MarkerType.CALLUP && it.json().getString("theme") == "jam" } }
        val pin = markers().first { it.json().getString("theme") == "jam" }.json()
        // The pin's coordinates from its JSON let tapMap pan straight to it.
        val pinAt = LatLng(pin.getDoubleValue("latitude"), pin.getDoubleValue("longitude"))
        zoomIn()
        tapMap(pinAt, 0f)
        assertEquals(WheelType.CALL_UP, bottom.mWheelType)
        assertTrue(text(R.id.bottomView_middle_tv).matches(Regex("(今天|明天) · \\d\\d:\\d\\d - \\d\\d:\\d\\d · 集合")))
        waitUntil("the stat") { text(R.id.bottomView_top_tv) == "即将开始" && table() == listOf("预计到场", "人谁想去") }
        tapWheel(0)
        assertEquals(CallUpPostActivity::class.java.name, started().component!!.className)
        tapWheel(1)
        assertNull(started()) // the first tap only selects the owner item
        bottom.setCallUpStat(BottomModel.CallUpStat("即将开始", arrayListOf())) // the chat item's stat lands on the owner item
        assertEquals("AKA Owner", text(R.id.bottomView_top_tv))
        tapWheel(1)
        assertEquals("Owner", started().getStringExtra("aka"))
        home.findViewById<View>(R.id.ambient_locate).performClick() // the TRACE wheel lists the call-up nearby
        waitUntil("the nearby call-up") { wheel.adapterItemCount > 1 }
        tapWheel(1)
        tapWheel(0) // back on the trace item: its location shows again
        waitUntil("the location") { home.findViewById<View>(R.id.bottomView_bottom_tv).isShown && text(R.id.bottomView_bottom_tv).startsWith("所在位置") }
        close()
        // Back as the owner, the same pin opens the owner's wheel, whose menu can cancel the
        // call-up.
        login(owner)
        open(22.5431, 114.0579)
        waitUntil("the call-up marker") { markers().any { it.json().getString("theme") == "jam" } }
        zoomIn()
        tapMap(pinAt, 0f)
        assertEquals(WheelType.CALL_UP_OWNER, bottom.mWheelType)
        dragSheetUp()
        menu("取消召集")
        confirm()
        waitUntil("cancelled") { TestSupport.toasted("召集已取消") && !bottom.isShow() }
        // The cancelled call-up's marker must leave the map.
        waitUntil("the marker removed") { markers().none { it.json().getLong("id") == pin.getLong("id") } }
    }

    @Test
    fun unreadBadgeMessageButtonAndZoom() {
        SharedPreferencesUtils.logout()
        open(23.1253, 113.2696)
        // Logged out, the message button shows a toast and opens login.
        home.findViewById<View>(R.id.msg).performClick()
        assertTrue(TestSupport.toasted("聊天之前请先登陆"))
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        val zoom = map.map.cameraPosition.zoom
        home.onMapZoomUpClick(map)
        // One zoom-up click adds 2 levels, and one zoom-down click takes them back; both are
        // compared within 0.01.
        assertEquals(zoom + 2, map.map.cameraPosition.zoom, 0.01f)
        home.onMapZoomDownClick(map)
        assertEquals(zoom, map.map.cameraPosition.zoom, 0.01f)
        close()
        TestSupport.newUser("Reader")
        open(23.1253, 113.2696)
        // With no unread messages, the badge is hidden by alpha 0, not by visibility.
        assertEquals(0f, home.findViewById<View>(R.id.home_tv_count).alpha)
        home.findViewById<View>(R.id.msg).performClick()
        assertEquals(ChatListActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun resumeRefreshesTheSession() {
        TestSupport.newUser("Resumer")
        var logout = false
        // Registered before the activity opens, so that no LOGOUT broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) { logout = true }
        }, IntentFilter("LOGOUT"))
        val token = SharedPreferencesUtils.getToken()
        SharedPreferencesUtils.saveLastShowUpdateTime(0) // not shown today yet
        SharedPreferencesUtils.saveShowNotificationTips(false)
        // With notifications turned off, opening the home screen starts OpenNotificationActivity.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        open(30.6633, 104.0555)
        assertEquals(OpenNotificationActivity::class.java.name, started().component!!.className)
        // Opening the screen refreshes the session, which replaces the stored token.
        waitUntil("a new token") { SharedPreferencesUtils.getToken() != token }
        assertTrue(ShadowDialog.getLatestDialog() != null) // version.json's newer build: the update dialog
        SharedPreferencesUtils.saveToken("expired")
        // On resume, the expired token must lead to the LOGOUT broadcast and a logged-out state.
        controller!!.pause().resume()
        waitUntil("the logout") { logout && !SharedPreferencesUtils.isLogin() }
        assertTrue(TestSupport.toasted("您已下线，请重新登陆"))
    }
}
