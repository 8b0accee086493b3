package com.telririo.gospot.callup

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.model.LatLng
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport.clickButton
import com.telririo.gospot.TestSupport.confirmDialog
import com.telririo.gospot.TestSupport.newUser
import com.telririo.gospot.TestSupport.pick
import com.telririo.gospot.TestSupport.toasted
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.account.LoginActivity
import com.telririo.gospot.account.model.UserModel
import com.telririo.gospot.callup.model.CallUpPostModel
import com.telririo.gospot.common.dto.callup.NearbyActivityDTO
import com.telririo.gospot.common.http.ICallUpService
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.NavUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.home.model.BottomModel
import com.telririo.gospot.home.model.HomeModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Creating a call-up from the launch wheel, and its board. */
@RunWith(RobolectricTestRunner::class)
class CallUpJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val lat = 30.6633
    private val lng = 104.0555

    /** The map tap: the LAUNCH_CALLUP wheel asks BottomModel for the tapped point's building. */
    private fun tapMap(): String {
        BottomModel.INSTANCE.getLocationData(LatLng(lat, lng), LatLng(lat + 0.002, lng)) { _, _ -> }
        waitUntil("the building") { BottomModel.INSTANCE.mBuilding != "定位中..." }
        return BottomModel.INSTANCE.mBuilding
    }

    /** The wheel item's Intent, through NavUtils as InitWheelItemClickListener calls it. */
    private inline fun <reified A : Activity> open(bundle: Bundle): A {
        NavUtils.goActivity(host, A::class.java, bundle)
        val activity = Robolectric.buildActivity(A::class.java, shadowOf(host).nextStartedActivity).setup().get()
        PushToast.INSTANCE.init(activity as androidx.appcompat.app.AppCompatActivity) // HomeActivity's, beneath it in the app
        return activity
    }

    private fun mine(theme: String): NearbyActivityDTO = RetrofitManager.instance.createService(ICallUpService::class.java)
        .getRecommendCallUp(lat, lng).blockingFirst().data!!.single { it.theme == theme }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun createCallUp() {
        newUser("召集人")
        HomeModel.instance.downloadTypes()
        waitUntil("the types") { SharedPreferencesUtils.getTypes().isNotEmpty() }
        val calls = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { calls += intent }
        }, IntentFilter("CALL_UP"))
        val building = tapMap()
        val theme = "宽窄巷子刷街" + System.nanoTime() % 10000
        val callUp = open<CallUpActivity>(Bundle().apply { putString("building", building) })
        assertEquals(building, callUp.text(R.id.callUp_et_address))

        clickButton(callUp, "保存")
        assertTrue(toasted("请输入召集主题"))
        callUp.findViewById<EditText>(R.id.callUp_et_theme).setText(theme)
        clickButton(callUp, "保存")
        assertTrue(toasted("请选择召集类型"))
        callUp.findViewById<EditText>(R.id.callUp_et_type).requestFocus()
        pick("街舞")
        assertEquals("街舞", callUp.text(R.id.callUp_et_type))
        clickButton(callUp, "保存")
        assertTrue(toasted("请选择集合时间"))
        callUp.findViewById<EditText>(R.id.callUp_et_time).requestFocus()
        pick("明天", "10时", "30分")
        assertEquals("明天 10:30", callUp.text(R.id.callUp_et_time))
        assertTrue(callUp.findViewById<View>(R.id.nav_bt_save).isActivated)
        callUp.findViewById<EditText>(R.id.callUp_et_no).setText("3号门")
        clickButton(callUp, "保存")
        waitUntil("the call-up posted") { callUp.isFinishing && calls.size == 1 }

        val posted = mine(theme)
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.time
        assertEquals(DateUtils.format(tomorrow) + " 10:30:00", DateUtils.format(posted.openTime, "yyyy-MM-dd HH:mm:ss"))
        assertEquals(listOf("$building 3号门", 2), listOf(posted.address, posted.typeId))

        // A second one while it is open is refused.
        val again = open<CallUpActivity>(Bundle().apply { putString("building", building) })
        again.findViewById<EditText>(R.id.callUp_et_theme).setText(theme + "2")
        again.findViewById<EditText>(R.id.callUp_et_type).requestFocus()
        pick("滑板")
        again.findViewById<EditText>(R.id.callUp_et_time).requestFocus()
        pick("明天", "11时", "00分")
        clickButton(again, "保存")
        waitUntil("the refusal") { toasted("你已有一个进行中的召集") }
        assertFalse(again.isFinishing)
    }

    @Test
    fun callUpBoard() {
        newUser("发起人")
        val theme = "街舞Battle" + System.nanoTime() % 10000
        tapMap()
        var step = 0
        BottomModel.INSTANCE.callUp(theme, 2, DateUtils.format(Calendar.getInstance().time, "yyyy-MM-dd HH:mm:ss")!!, "") { ok, _ -> if (ok) step++ }
        waitUntil("the call-up") { step == 1 }
        val id = mine(theme).id
        for (i in 0..10) {
            CallUpPostModel.instance.post(id, "留言$i") { ok, _, _ -> if (ok) step++ }
            waitUntil("post $i") { step == i + 2 }
        }
        val viewer = newUser("看客")
        RetrofitManager.instance.createService(ICallUpService::class.java).signUp(id).blockingFirst() // signed up earlier
        SharedPreferencesUtils.logout()

        val board = open<CallUpPostActivity>(Bundle().apply { putLong("id", id); putString("theme", theme) })
        val rv = board.findViewById<RecyclerView>(R.id.callUp_rv_post)
        val input = board.findViewById<EditText>(R.id.callUp_et_input)
        fun contents() = (0 until rv.adapter!!.itemCount).map { CallUpPostModel.instance.mPostList[it].content }
        fun row(content: String) = rv.findViewHolderForAdapterPosition(contents().indexOf(content))!!.itemView
        val go = board.findViewById<ImageButton>(R.id.callUp_ib_go)
        fun going() = shadowOf(go.drawable).createdFromResId == R.mipmap.call_up_go_selected
        waitUntil("the board") { board.text(R.id.nav_tv_title) == "$theme(1)" && rv.adapter!!.itemCount == 10 }
        assertFalse(going())
        assertEquals((10 downTo 1).map { "留言$it" }, contents())

        input.setText("我也去")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertTrue(toasted("发言之前，请先登录"))
        assertEquals(LoginActivity::class.java.name, shadowOf(board).nextStartedActivity.component!!.className)
        var loggedIn = false
        UserModel.INSTANCE.login(viewer, "secret1") { ok, _ -> loggedIn = ok }
        waitUntil("LOGIN refreshes the go state") { loggedIn && going() }

        go.performClick()
        waitUntil("the cancel") { board.text(R.id.nav_tv_title) == "$theme(0)" && !going() }
        go.performClick()
        waitUntil("the sign-up") { board.text(R.id.nav_tv_title) == "$theme(1)" && going() }

        rv.scrollBy(0, 100_000)
        waitUntil("the next page") { rv.adapter!!.itemCount == 11 }
        assertEquals("没有更多数据了", board.text(R.id.callUp_footer))
        rv.scrollToPosition(0)
        waitUntil("the top") { !rv.canScrollVertically(-1) }
        pull(board.findViewById(R.id.callUp_refresh_layout))
        waitUntil("the refresh") { rv.adapter!!.itemCount == 10 }

        for (text in listOf("我也去", "再来一次")) {
            input.setText(text)
            input.onEditorAction(EditorInfo.IME_ACTION_SEND)
            waitUntil("the post $text") { contents().firstOrNull() == text }
        }
        rv.scrollToPosition(0)
        waitUntil("the rows") { rv.findViewHolderForAdapterPosition(2) != null }
        assertEquals(View.GONE, row("留言10").findViewById<View>(R.id.post_tv_delete).visibility)
        assertTrue(row("我也去").findViewById<View>(R.id.post_tv_delete).performClick())
        confirmDialog()
        waitUntil("the delete") { !contents().contains("我也去") }
        assertEquals(listOf("再来一次", "留言10"), contents().take(2))

        val gone = open<CallUpPostActivity>(Bundle().apply { putLong("id", -id); putString("theme", theme) }) // a call-up the server no longer has
        waitUntil("the refusal") { toasted("没有该召集") }
        pull(gone.findViewById(R.id.callUp_refresh_layout))
        assertEquals("正在刷新...", gone.text(R.id.callUp_header))
        waitUntil("the refresh to end") { gone.findViewById<View>(R.id.callUp_header).visibility == View.GONE }
    }

    private fun pull(layout: View) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 400f))
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
    }
}
