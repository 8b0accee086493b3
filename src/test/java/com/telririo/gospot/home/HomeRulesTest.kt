/*
 * Checks home-screen rules under Robolectric against the in-process backend that
 * TestSupport.newUser starts, with each test building its own user first. Work that answers on
 * another thread is awaited with waitUntil, or with a fixed sleep followed by idling the main
 * looper, so that callbacks posted to the main thread run before the assertions. The presenter and
 * adapter tests expose stale answers by changing the view's state, or rebinding a row, while an
 * answer is still on its way. The other tests check helpers: date wording and ages, coordinate
 * conversion, type lookups and the wheel's drawn selection ring.
 */
package com.telririo.gospot.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.widget.FrameLayout
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.common.dto.PostDTO
import com.telririo.gospot.common.dto.TypeDTO
import com.telririo.gospot.common.dto.city.CityDataDTO
import com.telririo.gospot.common.dto.user.UserBadgeDTO
import com.telririo.gospot.common.dto.user.UserConfigDTO
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.MapUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.TypeUtils
import com.telririo.gospot.home.adapter.PostAdapter
import com.telririo.gospot.home.adapter.ProgressAdapter
import com.telririo.gospot.home.adapter.WheelAdapter
import com.telririo.gospot.home.adapter.WheelData
import com.telririo.gospot.home.adapter.WheelItemType
import com.telririo.gospot.home.model.BottomModel
import com.telririo.gospot.home.model.HomeModel
import com.telririo.gospot.home.presenter.BottomPresenter
import com.telririo.gospot.home.view.IBottomView
import com.telririo.gospot.home.view.wheelView.WheelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** The rules the home jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {

    /** A bottom view that only records what the presenter hands it. */
    private class FakeBottom(var shown: Long, var selected: Int) : IBottomView {
        /**
         * Each city handed to setRecommendInfo, so a non-empty list means the answer reached the
         * view.
         */
        val cities = ArrayList<String>()
        override fun addWheelItem(footprintList: List<WheelData>) {}
        override fun showToast(msg: String, type: Int) {}
        /**
         * The presenter reads these two values, and the tests change them to make a pending answer
         * look out of date.
         */
        override fun getSelectedPosition() = selected
        override fun getShowTime() = shown
        override fun setListData(msgList: ArrayList<ProgressAdapter.ProgressData>) {}
        override fun setCallUpStat(data: BottomModel.CallUpStat) {}
        override fun setLocationInfo(success: Boolean, data: BottomModel.LocationInfo?, position: Int) {}
        override fun setRecommendInfo(city: String, dto: CityDataDTO) { cities += city }
        override fun setBadgeInfo(badge: UserBadgeDTO) {}
        override fun addUserWheelData(data: BottomModel.UserWheelData) {}
    }

    /** Asks for the city data with the view in [view]'s state, [change] applied while the answer is on its way. */
    private fun delivered(view: FakeBottom, change: () -> Unit = {}): Boolean {
        TestSupport.newUser("Rules") // starts the backend
        val presenter = BottomPresenter()
        presenter.view = view
        presenter.getCityData("杭州市")
        // Runs right after the request is sent and before the sleep, so the change lands while the
        // answer is still on its way.
        change()
        // The sleep gives the backend thread time to answer, and idle() then runs whatever was
        // posted to the main looper; without idle() a posted delivery would never run, and every
        // case would read false.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        return view.cities.isNotEmpty()
    }

    @Test
    fun checkRequestTimeoutDropsStaleAnswers() {
        // The baseline case: the view was shown just now and item 2 is still selected, so the
        // answer arrives. This keeps the false cases below from passing merely because nothing is
        // ever delivered.
        assertEquals(true, delivered(FakeBottom(System.currentTimeMillis(), 2)))
        assertEquals(false, delivered(FakeBottom(-1, 0))) // closed
        assertEquals(false, delivered(FakeBottom(System.currentTimeMillis() + 60_000, 0))) // asked before the view showed
        val moved = FakeBottom(System.currentTimeMillis(), 2)
        assertEquals(false, delivered(moved) { moved.selected = 3 }) // another wheel item selected since
        val fromFirst = FakeBottom(System.currentTimeMillis(), 0)
        assertEquals(false, delivered(fromFirst) { fromFirst.selected = 3 }) // from the first item as well
    }

    @Test
    fun postRowDropsThePreviousRowsPortrait() {
        TestSupport.newUser("Painter")
        val app = RuntimeEnvironment.getApplication()
        val png = File(app.cacheDir, "head.png")
        // A 64×64 PNG written to the app's cache gives uploadPortrait a real file to send.
        png.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        var uploaded = false
        // The callback's msg becomes the assertion's failure text, and uploaded is set only after
        // the callback has run.
        UserModel.INSTANCE.uploadPortrait(png.path) { ok, msg -> assertTrue(msg, ok); uploaded = true }
        waitUntil("the portrait") { uploaded }
        // The portrait name read back from the saved user info; the two !! make the test fail here
        // if none was stored.
        val portrait = SharedPreferencesUtils.getUserInfo()!!.portrait!!
        // Row 0 carries the uploaded portrait and row 1 an empty one, so only row 0 starts an
        // image load.
        val adapter = PostAdapter(app, listOf(PostDTO(1, 0, "a", "有头像", 1, portrait, Date()), PostDTO(2, 0, "b", "没头像", 2, "", Date())))
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1) // recycled before the first row's portrait arrived
        // Whatever row 1 shows once bound, captured before row 0's image could arrive.
        val default = holder.portrait.drawable
        // Leaves time for row 0's portrait load to finish, and idling delivers it; the holder must
        // still show row 1's drawable.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(default, holder.portrait.drawable)
    }

    @Test
    fun homeModelDiffsTheNearbyMarkers() {
        TestSupport.newUser("Differ")
        SharedPreferencesUtils.saveUserConfig(UserConfigDTO(SharedPreferencesUtils.getUserId(), 0, 1))
        val model = HomeModel.instance
        // HomeModel.instance is one object shared across tests. onActivityDestroy is called before
        // the first getNearby, whose answer must delete nothing.
        model.onActivityDestroy()
        val here = LatLng(30.6460 + 0.003, 104.0480) // by 武侯祠
        val bottom = BottomModel.INSTANCE
        // Each upload resolves the location first and uploads the footprint after it, waiting for
        // each callback before the next step.
        fun upload() {
            var located = false
            bottom.getLocationData(here, null) { ok, _ -> located = ok }
            waitUntil("the location") { located }
            var done = false
            bottom.uploadFootprint { ok, msg, _ -> assert(ok) { msg }; done = true }
            waitUntil("the upload") { done }
        }
        fun nearby(at: LatLng): Pair<List<MarkerOptions>, List<MarkerOptions>> {
            var answer: Pair<List<MarkerOptions>, List<MarkerOptions>>? = null
            // The callback's first list holds the markers to delete and the second the markers to
            // add; they are returned as that pair.
            model.getNearby(at.longitude, at.latitude, 18.0) { delete, add -> answer = delete to add }
            waitUntil("the nearby answer") { answer != null }
            return answer!!
        }
        upload()
        val (none, added) = nearby(here)
        assertEquals(0, none.size)
        // This user's marker is the one whose snippet holds "userId":<id> as JSON. single() fails
        // if there are none or several.
        val mine = added.single { it.snippet.contains("\"userId\":${SharedPreferencesUtils.getUserId()}") }
        assertEquals(false, mine.isVisible) // shown once its icon is set
        assertEquals(0 to 0, nearby(here).let { it.first.size to it.second.size }) // unchanged: kept
        // The backend writes times to the second, so waiting over a second makes the re-uploaded
        // footprint's time differ from the first.
        Thread.sleep(1100)
        upload() // a newer footprint replaces the marker
        val (gone, again) = nearby(here)
        // The first answer's marker object itself comes back for deletion.
        assertEquals(listOf(mine), gone)
        assertEquals(1, again.size)
        // A query at (39.9, 116.4), far from here, leaves the footprint out, so the marker added
        // just before is now the one to delete.
        assertEquals(again, nearby(LatLng(39.9, 116.4)).first) // out of the answer: removed
    }

    @Test
    fun dateDetailAndAge() {
        // The given day relative to today, with the hour set to 20; minutes and seconds stay as
        // they are now.
        fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset); set(Calendar.HOUR_OF_DAY, 20) }
        // Offsets −2 to 2 map in order to 前天, 昨天, 今天, 明天 and 后天.
        assertEquals(listOf("前天", "昨天", "今天", "明天", "后天"), (-2..2).map { DateUtils.getDateDetail(day(it).time) })
        val names = listOf("星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
        // Four days ahead gives the weekday name. Calendar numbers Sunday as 1, so DAY_OF_WEEK − 1
        // indexes names; a Sunday picks 星期天.
        assertEquals(names[day(4).get(Calendar.DAY_OF_WEEK) - 1], DateUtils.getDateDetail(day(4).time))
        // Nine days back has no word of its own and falls back to DateUtils.format.
        assertEquals(DateUtils.format(day(-9).time), DateUtils.getDateDetail(day(-9).time))
        val now = Calendar.getInstance()
        // A birth date this many years back, shifted by days, as a formatted string. Negative
        // years give a date in the future.
        fun birth(years: Int, days: Int) = DateUtils.format(Calendar.getInstance().apply { add(Calendar.YEAR, -years); add(Calendar.DAY_OF_MONTH, days) }.time)!!
        assertEquals(20, DateUtils.getAgeFromBirthTime(birth(20, 0)))
        // A birthday that fell yesterday means already 20. The check runs only when today is not
        // the 1st, so the day before stays in this month.
        if (now.get(Calendar.DAY_OF_MONTH) > 1) assertEquals(20, DateUtils.getAgeFromBirthTime(birth(20, -1)))
        // A birthday that falls tomorrow means still 19. The check runs only when tomorrow is in
        // this month.
        if (now.getActualMaximum(Calendar.DAY_OF_MONTH) > now.get(Calendar.DAY_OF_MONTH)) assertEquals(19, DateUtils.getAgeFromBirthTime(birth(20, 1)))
        assertEquals(0, DateUtils.getAgeFromBirthTime(birth(-3, 0))) // a future year
        // The same birth date given as seconds since the epoch (milliseconds / 1000) must also
        // give 20.
        assertEquals(20, DateUtils.getAgeFromBirthTime(DateUtils.parse(birth(20, 0), DateUtils.DATE_PATTERN)!!.time / 1000))
    }

    @Test
    fun mapUtilsInvertsTheConverter() {
        // Converts GPS (WGS-84) coordinates to the GCJ-02 frame that AMap maps use.
        val converter = CoordinateConverter(RuntimeEnvironment.getApplication()).from(CoordinateConverter.CoordType.GPS)
        for (p in listOf(LatLng(31.2400, 121.4903), LatLng(22.5158, 113.9487), LatLng(39.9838, 116.3164))) {
            // WGSLat and WGSLon take the GCJ-02 point p back to WGS-84. Converting that result
            // forward again must land on p within 1e-7 degrees, about a centimetre.
            val gcj = converter.coord(LatLng(MapUtils.WGSLat(p.latitude, p.longitude), MapUtils.WGSLon(p.latitude, p.longitude))).convert()
            assertEquals(p.latitude, gcj.latitude, 1e-7)
            assertEquals(p.longitude, gcj.longitude, 1e-7)
        }
        assertEquals(48.85, MapUtils.WGSLat(48.85, 2.35), 0.0) // outside China nothing shifts
    }

    @Test
    fun typeNamesAndLines() {
        // Stores one type, id 1, with its name and two lines.
        SharedPreferencesUtils.saveTypes(arrayListOf(TypeDTO(1, "滑板", "Skateboard", "是滑板新人", "是滑板老炮")))
        assertEquals("滑板", TypeUtils.getTypeName(1))
        // An id with no stored type gives an empty name.
        assertEquals("", TypeUtils.getTypeName(99))
        // A second argument of 0 gives the first line, and both 1 and −1 give the second.
        assertEquals(listOf("是滑板新人", "是滑板老炮", "是滑板老炮"), listOf(0, 1, -1).map { TypeUtils.getLine(1, it) })
        assertEquals("", TypeUtils.getLine(99, 0))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // draws pixels
    fun wheelViewWithoutARingDrawable() {
        val app = RuntimeEnvironment.getApplication()
        val items = arrayListOf(WheelData(WheelItemType.TRACE, R.mipmap.wheel_trace, title = "寻找圈子"))
        val bare = WheelView(app) // made in code: no ring
        bare.layout(0, 0, 320, 150) // laid out before show() gives it items
        bare.show(WheelAdapter(app, items), null)
        // After hide(), the selected item is still the only item.
        bare.hide()
        assertEquals("寻找圈子", bare.getSelectedItem().title)
        // A red selection colour and an item size of 60dp × 72dp, passed as XML attributes would
        // pass them.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.selectionColor, "#FFFF0000")
            .addAttribute(R.attr.itemWidth, "60dp").addAttribute(R.attr.itemHeight, "72dp").build()
        val coloured = WheelView(app, attrs) // a selection colour and no ring drawable: the colour's oval rings the selection
        coloured.layout(0, 0, 320, 150)
        coloured.show(WheelAdapter(app, items), null)
        // Advances the main looper by 600 ms, so work the view schedules after show() runs before
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val drawn = Bitmap.createBitmap(320, 150, Bitmap.Config.ARGB_8888)
        // Draws onto a 320×150 bitmap that matches the layout. x = 159 is the pixel just left of
        // the middle of 320.
        coloured.draw(Canvas(drawn))
        assertEquals(Color.RED, drawn.getPixel(159, 84)) // the middle of the ring
    }
}
