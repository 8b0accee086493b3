/*
 * Runs the city board end to end. A new user uploads a footprint in a made-up city and makes 21
 * posts through CityPostModel, then opens CityPostActivity through NavUtils from a bare host
 * activity, as another screen would. The activity's private mPostList is read by reflection, and
 * the test checks paging, posting from the input box, deleting one's own post with a refill, and
 * the 全 国 button. Each step waits on waitUntil, which runs the main looper, instead of sleeping.
 */
package com.telririo.gospot.home

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport.clickButton
import com.telririo.gospot.TestSupport.confirmDialog
import com.telririo.gospot.TestSupport.newUser
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.common.dto.PostDTO
import com.telririo.gospot.common.http.INearbyService
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.util.NavUtils
import com.telririo.gospot.home.model.CityPostModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The city board, opened from the recommend wheel's ambient item with the city it shows. */
@RunWith(RobolectricTestRunner::class)
class CityPostJobsTest {

    @Test
    fun cityBoard() {
        newUser("城市人")
        val city = "滨海" + System.nanoTime() % 100000 + "市" // a made-up city, so no other test's posts land on it
        // blockingFirst holds the test until the upload has answered, before any post is made.
        RetrofitManager.instance.createService(INearbyService::class.java)
            .uploadFootprint(FootprintDTO().apply { this.city = city }).blockingFirst()
        var posted = 0
        // 0..20 makes 21 posts, so the first page of 10 holds 帖20 down to 帖11, and a second page
        // exists.
        for (i in 0..20) {
            CityPostModel.instance.post(city, "帖$i") { ok, _ -> if (ok) posted++ }
            // Posting one at a time means each post is created before the next one starts.
            waitUntil("post $i") { posted == i + 1 }
        }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        NavUtils.goActivity(host, CityPostActivity::class.java, Bundle().apply { putString("city", city) })
        // nextStartedActivity is the intent that goActivity built, with the city extra, so the
        // board starts as it would when launched.
        val board = Robolectric.buildActivity(CityPostActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val rv = board.findViewById<RecyclerView>(R.id.city_rv_post)
        @Suppress("UNCHECKED_CAST")
        val posts = board.javaClass.getDeclaredField("mPostList").apply { isAccessible = true }.get(board) as List<PostDTO>
        fun contents() = posts.map { it.content }
        val title = board.findViewById<TextView>(R.id.nav_tv_title)
        // The title swaps 市 for 圈 and appends "(1)": 滨海12345市 gives 滨海12345圈(1).
        waitUntil("the board") { title.text.toString() == city.replace("市", "圈") + "(1)" && rv.adapter!!.itemCount == 10 }
        // Newest first: the first page holds the ten highest post numbers in descending order.
        assertEquals((20 downTo 11).map { "帖$it" }, contents())

        // Scrolling far past the end loads the next page, which brings the list to 20.
        rv.scrollBy(0, 100_000)
        waitUntil("the next page") { posts.size == 20 }

        val input = board.findViewById<EditText>(R.id.city_et_input)
        input.setText("今晚外滩见")
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // Sending is expected to reload the board, not insert: the new post comes first and the
        // list drops back to 10.
        waitUntil("the new post on top") { contents().firstOrNull() == "今晚外滩见" && posts.size == 10 }

        // Deleting one's own post leaves 9: the board fills from the next page.
        rv.scrollToPosition(0)
        // scrollToPosition takes effect only on the next layout, so the test waits for the row's
        // holder to exist.
        waitUntil("the first row") { rv.findViewHolderForAdapterPosition(0) != null }
        val delete = rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.post_tv_delete)
        // Only one's own post shows the delete button, and the top post is this user's.
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        confirmDialog()
        // Deleting leaves 9, so the list must grow past 9 again from the next page.
        waitUntil("the delete and the fill") { !contents().contains("今晚外滩见") && posts.size > 9 }
        // The refill must not bring back a post already in the list, and the order must stay by
        // descending id.
        assertEquals(posts.distinct(), posts)
        assertEquals(posts.sortedByDescending { it.id }, posts)

        clickButton(board, "全 国")
        // The 全 国 button starts an activity with the city extra set to 全国.
        assertEquals("全国", shadowOf(board).nextStartedActivity.getStringExtra("city"))
    }
}
