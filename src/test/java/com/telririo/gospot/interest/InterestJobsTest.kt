/*
 * Drives the interest screens the way a user would, against the test backend. setUp registers a
 * new user, downloads the types that give interests their names, and records every INTEREST_CHANGE
 * local broadcast, so each later step can be checked by the broadcast count as well as by the
 * interests stored in preferences. The edit screen is opened as the MINE wheel opens it, through
 * NavUtils from a host activity, and one interest is taken through an add, an edit, a refused
 * delete and a delete. The detail test fills the bundle by hand, then checks the texts and when
 * the edit button shows.
 */
package com.telririo.gospot.interest

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.telririo.gospot.R
import com.telririo.gospot.TestSupport.clickButton
import com.telririo.gospot.TestSupport.confirmDialog
import com.telririo.gospot.TestSupport.newUser
import com.telririo.gospot.TestSupport.pick
import com.telririo.gospot.TestSupport.toasted
import com.telririo.gospot.TestSupport.waitUntil
import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.util.NavUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.home.adapter.WheelItemType
import com.telririo.gospot.home.model.BottomModel
import com.telririo.gospot.home.model.HomeModel
import com.telririo.gospot.interest.model.InterestModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Adding, editing and deleting an interest from the MINE wheel, and a user's interest detail. */
@RunWith(RobolectricTestRunner::class)
class InterestJobsTest {
    /**
     * A getter, so the application is fetched at each use rather than once when the test object is
     * built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every INTEREST_CHANGE intent in the order it arrives. The count is 1 after the add, 2 after
     * the edit, still 2 after the refused delete and 3 after the delete.
     */
    private val changes = ArrayList<Intent>()
    private val thisYear = Calendar.getInstance().get(Calendar.YEAR)

    @Before
    fun setUp() {
        newUser("板仔")
        HomeModel.instance.downloadTypes() // as HomeActivity does at launch
        // Blocks until the downloaded types are stored; the type names checked below come from
        // them.
        waitUntil("the types") { SharedPreferencesUtils.getTypes().isNotEmpty() }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { changes += intent }
        }, IntentFilter("INTEREST_CHANGE"))
    }

    /** The MINE wheel's "添加兴趣" (no bundle) or interest item (bundle with the id), through NavUtils as the wheel calls it. */
    private fun openEdit(id: Int? = null): EditInterestActivity {
        // A plain activity to call NavUtils from. Robolectric records the activity it starts
        // instead of launching it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        NavUtils.goActivity(host, EditInterestActivity::class.java, id?.let { Bundle().apply { putInt("id", it) } })
        // Building from the recorded intent keeps the "id" extra that the edit screen reads.
        return Robolectric.buildActivity(EditInterestActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun EditInterestActivity.choose(position: Int) {
        val grid = findViewById<GridView>(R.id.interest_grid)
        // Clicks the cell at this position as a tap would, passing the adapter's item id.
        grid.performItemClick(grid.getChildAt(position), position, grid.adapter.getItemId(position))
    }

    /**
     * The assertion requires a click listener to handle the click.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The MINE wheel built for an empty footprint, reduced to the texts of its interest items.
     */
    private fun wheelInterests() = BottomModel.INSTANCE.getMyWheelData(FootprintDTO())
        .filter { it.type == WheelItemType.INTEREST }.map { it.text }

    @Test
    fun addEditAndDeleteInterest() {
        val add = openEdit()
        // A new interest has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, add.findViewById<View>(R.id.interest_bt_delete).visibility)
        // Cell 0 holds type 1 and interest_og stores role 1, as checked below.
        add.choose(0)
        add.click(R.id.interest_og)
        add.click(R.id.interest_circle_age)
        // Picks a start year six years back, which shows as "6 年".
        pick(thisYear - 6)
        assertEquals("6 年", add.text(R.id.interest_circle_age))
        clickButton(add, "保存")
        waitUntil("the interest saved") { add.isFinishing }
        val saved = SharedPreferencesUtils.getInterests().single()
        // The year is stored as the start year, not as the number of years played.
        assertEquals(listOf(1, 1, thisYear - 6), listOf(saved.typeId, saved.role, saved.year))
        waitUntil("INTEREST_CHANGE") { changes.size == 1 }
        assertEquals(listOf("滑板"), wheelInterests())

        // Reopened with the saved id, the screen shows the stored role and age.
        val edit = openEdit(saved.id)
        assertTrue(edit.findViewById<View>(R.id.interest_og).isActivated)
        assertEquals("6 年", edit.text(R.id.interest_circle_age))
        edit.click(R.id.interest_new)
        // Role interest_new is stored as 0, and cell 7 holds type 8, whose wheel text breaks over
        // two lines.
        edit.choose(7)
        clickButton(edit, "保存")
        waitUntil("the interest updated") { edit.isFinishing && changes.size == 2 }
        val updated = SharedPreferencesUtils.getInterests().single()
        assertEquals(listOf(saved.id, 8, 0), listOf(updated.id, updated.typeId, updated.role))
        assertEquals(listOf("街头\n摄影"), wheelInterests())

        val delete = openEdit(saved.id)
        val token = SharedPreferencesUtils.getToken()!!
        // An unknown token makes the backend answer 401 with 请先登录.
        SharedPreferencesUtils.saveToken("expired") // the server refuses the delete
        delete.click(R.id.interest_bt_delete)
        confirmDialog()
        waitUntil("the refusal") { toasted("请先登录") }
        // The refused delete leaves the interest stored and sends no broadcast.
        assertEquals(listOf(saved.id), SharedPreferencesUtils.getInterests().map { it.id })
        assertEquals(2, changes.size)
        // With the real token restored, a delete from the same screen goes through.
        SharedPreferencesUtils.saveToken(token)
        delete.click(R.id.interest_bt_delete)
        confirmDialog()
        waitUntil("the interest deleted") { delete.isFinishing && changes.size == 3 }
        assertEquals(0, SharedPreferencesUtils.getInterests().size)
        assertEquals(listOf<String>(), wheelInterests())
    }

    @Test
    fun interestDetail() {
        var added = false
        // Role 1 and type 2. The type must match the bundle's typeId, because the stat request
        // fails for a type the user does not hold.
        InterestModel.INSTANCE.addUserInterest(UserInterestDTO(null, SharedPreferencesUtils.getUserId(), 1, 2, thisYear - 3)) { ok, _ -> added = ok }
        waitUntil("the interest added") { added }
        // The bundle BottomView's "兴趣详情" button builds from the footprint and the interest.
        val bundle = Bundle().apply {
            putLong("userId", SharedPreferencesUtils.getUserId()); putString("signature", "只管跳")
            putString("portrait", null); putString("aka", "板仔"); putInt("typeId", 2); putInt("year", thisYear - 3)
        }
        fun open() = Robolectric.buildActivity(InterestDetailActivity::class.java,
            Intent(app, InterestDetailActivity::class.java).putExtras(bundle)).setup().get()
        val detail = open()
        assertEquals("AKA 板仔", detail.text(R.id.interest_aka))
        assertEquals("只管跳", detail.text(R.id.interest_signature))
        // The stat text arrives asynchronously; 街舞 is type 2's name.
        waitUntil("the stat text") { detail.text(R.id.interest_data).contains("${thisYear - 3}年入坑街舞") }
        // Years played is this year minus the start year, which is 3.
        assertTrue(detail.text(R.id.interest_data).contains("已经玩了3年"))
        // On the user's own detail, the edit button shows.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.interest_edit).visibility)

        SharedPreferencesUtils.logout()
        // After logout, the same bundle leaves the edit button INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, open().findViewById<View>(R.id.interest_edit).visibility)
    }
}
