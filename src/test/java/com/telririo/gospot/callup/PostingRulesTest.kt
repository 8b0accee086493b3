package com.telririo.gospot.callup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.model.LatLng
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport.clickButton
import com.telririo.gospot.TestSupport.confirmDialog
import com.telririo.gospot.TestSupport.newUser
import com.telririo.gospot.TestSupport.pick
import com.telririo.gospot.TestSupport.pickerColumns
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.callup.model.CallUpPostModel
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.http.ICallUpService
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.PopupWindowUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.view.EditTextLengthFilter
import com.telririo.gospot.home.CityPostActivity
import com.telririo.gospot.home.model.BottomModel
import com.telririo.gospot.home.model.CityPostModel
import com.telririo.gospot.home.model.HomeModel
import com.telririo.gospot.interest.EditInterestActivity
import com.telririo.gospot.interest.model.InterestModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The rules that interests, call-ups and posts rest on. */
@RunWith(RobolectricTestRunner::class)
class PostingRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun lastToast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

    private fun withTypes() {
        SharedPreferencesUtils.saveTypes(ArrayList()) // not the types another test saved
        HomeModel.instance.downloadTypes()
        waitUntil("the types") { SharedPreferencesUtils.getTypes().isNotEmpty() }
    }

    private fun addInterest(typeId: Int): Int {
        var done = false
        InterestModel.INSTANCE.addUserInterest(UserInterestDTO(null, SharedPreferencesUtils.getUserId(), 0, typeId, -1)) { ok, _ -> done = ok }
        waitUntil("the interest") { done }
        return SharedPreferencesUtils.getInterests().single { it.typeId == typeId }.id!!
    }

    private fun editInterest(extras: Bundle?) = Robolectric.buildActivity(EditInterestActivity::class.java,
        Intent(app, EditInterestActivity::class.java).apply { extras?.let { putExtras(it) } }).setup().get()

    private fun EditInterestActivity.choose(position: Int): Boolean {
        val grid = findViewById<GridView>(R.id.interest_grid)
        ShadowToast.reset()
        grid.performItemClick(grid.getChildAt(position), position, grid.adapter.getItemId(position))
        return lastToast() != "已选择过该兴趣"
    }

    @Test
    fun editInterestChecksInOrder() {
        newUser("规则")
        withTypes()
        val add = editInterest(null)
        for ((step, toast) in listOf<Pair<() -> Any, String>>({ } to "请选择兴趣", { add.choose(3) } to "请选择身份",
                { add.findViewById<View>(R.id.interest_og).performClick() } to "请选择入圈时间")) {
            step()
            clickButton(add, "保存")
            assertEquals(toast, lastToast())
        }
        assertFalse(add.isFinishing)
        add.findViewById<View>(R.id.interest_new).performClick() // a newcomer needs no year
        clickButton(add, "保存")
        waitUntil("the save") { add.isFinishing }
        assertEquals(-1, SharedPreferencesUtils.getInterests().single().year)
    }

    @Test
    fun duplicateTypeRefusedExceptTheEditedOne() {
        newUser("重复")
        withTypes()
        val skate = addInterest(1)
        addInterest(2)
        val add = editInterest(null)
        assertFalse(add.choose(0))
        assertFalse(add.choose(1))
        assertTrue(add.choose(2))
        val edit = editInterest(Bundle().apply { putInt("id", skate) })
        assertFalse(edit.choose(1))
        assertTrue(edit.choose(0))
    }

    @Test
    fun timePickerOffersEveryHalfHourOfTheNext48Hours() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val now = System.currentTimeMillis()
        var picked: Pair<String, String>? = null
        PopupWindowUtils.showTimePicker(host) { text, date -> picked = text to date }
        val half = 30 * 60_000L
        val first = if (now % half > 60_000) now - now % half + half else now - now % half
        val last = (now + 48 * 3600_000L) / half * half
        val (days, hours, minutes) = pickerColumns()
        val slots = ArrayList<String>()
        for (d in 0..days.maxValue) {
            days.value = d
            for (h in 0..hours.maxValue) {
                hours.value = h
                minutes.displayedValues.take(minutes.maxValue + 1)
                    .forEach { slots += days.displayedValues[d] + hours.displayedValues[h] + it }
            }
        }
        fun label(t: Long) = DateUtils.getDateDetail(java.util.Date(t)) + DateUtils.format(java.util.Date(t), "HH时mm分")
        assertEquals((first..last step half).map { label(it) }, slots)

        pick("明天", "09时", "30分")
        val tomorrow = DateUtils.format(java.util.Date(now + 24 * 3600_000L))
        assertEquals("明天 09:30" to "$tomorrow 09:30:00", picked)
    }

    @Test
    fun typePickerWithNoTypesPicksNothing() {
        SharedPreferencesUtils.saveTypes(ArrayList())
        var picked = false
        PopupWindowUtils.showTypePicker(Robolectric.buildActivity(Activity::class.java).setup().get()) { _, _ -> picked = true }
        pick(0)
        assertFalse(picked)
    }

    @Test
    fun lengthFilterCountsChineseAsTwo() {
        val field = EditText(app).apply { filters = arrayOf(EditTextLengthFilter(6)) }
        for ((start, typed, shown) in listOf(Triple("", "abcdefgh", "abcdef"), Triple("ab", "中文字", "ab中文"),
                Triple("abcd", "中", "abcd中"), Triple("abcde", "中", "abcde"), Triple("a", "b中c", "ab中c"))) {
            field.setText(start)
            field.append(typed)
            assertEquals("$start + $typed", shown, field.text.toString())
        }
    }

    @Test
    fun callUpPostModelTogglesSignUpAndPagesByTen() {
        newUser("主人")
        BottomModel.INSTANCE.getLocationData(LatLng(39.9364, 116.4551), null) { _, _ -> }
        waitUntil("the building") { BottomModel.INSTANCE.mBuilding != "定位中..." }
        val theme = "三里屯" + System.nanoTime()
        var step = 0
        BottomModel.INSTANCE.callUp(theme, 1, DateUtils.format(java.util.Date(), "yyyy-MM-dd HH:mm:ss")!!, "") { ok, _ -> if (ok) step++ }
        waitUntil("the call-up") { step == 1 }
        val id = RetrofitManager.instance.createService(ICallUpService::class.java)
            .getRecommendCallUp(39.9364, 116.4551).blockingFirst().data!!.single { it.theme == theme }.id
        val model = CallUpPostModel.instance
        for (i in 0..9) {
            model.post(id, "p$i") { ok, _, _ -> if (ok) step++ }
            waitUntil("post $i") { step == i + 2 }
        }
        newUser("报名者")
        model.getCallUpInfo(id) { step = 100 }
        waitUntil("the info") { step == 100 }
        val toggles = ArrayList<Pair<Boolean, Int>>()
        repeat(2) {
            model.signUp(id) { _, _, go, count -> toggles += go to count }
            waitUntil("toggle $it") { toggles.size == it + 1 }
        }
        assertEquals(listOf(true to 1, false to 0), toggles)

        val pages = ArrayList<Pair<Boolean, Int>>()
        for (page in listOf(0, 1, 0)) {
            val n = pages.size
            model.getPostList(id, page) { ok, _, more -> assertTrue(ok); pages += more to model.mPostList.size }
            waitUntil("page $page") { pages.size == n + 1 }
        }
        assertEquals(listOf(true to 10, false to 10, true to 10), pages)
    }

    @Test
    fun cityBoardPagesAndFillsOnlyBelowTen() {
        newUser("城规")
        val city = "测试" + System.nanoTime() + "市"
        var posted = 0
        for (i in 0..10) {
            CityPostModel.instance.post(city, "c$i") { ok, _ -> if (ok) posted++ }
            waitUntil("post $i") { posted == i + 1 }
        }
        val board = Robolectric.buildActivity(CityPostActivity::class.java,
            Intent(app, CityPostActivity::class.java).putExtra("city", city)).setup().get()
        val rv = board.findViewById<RecyclerView>(R.id.city_rv_post)
        val footer = board.findViewById<TextView>(R.id.city_footer)
        waitUntil("page 0") { rv.adapter!!.itemCount == 10 }
        assertTrue(footer.visibility != View.VISIBLE || footer.text != "没有更多数据了") // a full page: more may follow
        rv.scrollBy(0, 100_000)
        waitUntil("page 1") { rv.adapter!!.itemCount == 11 && footer.text == "没有更多数据了" }
        rv.scrollToPosition(0)
        waitUntil("the first row") { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.post_tv_delete).performClick()
        confirmDialog()
        waitUntil("the delete") { rv.adapter!!.itemCount == 10 }
        Thread.sleep(300)
        waitUntil("no fill with 10 left") { rv.adapter!!.itemCount == 10 }
    }
}
