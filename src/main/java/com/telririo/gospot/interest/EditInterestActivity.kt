/*
 * Lets the user add a new interest or edit an existing one by choosing a type from a grid, a role
 * (new or OG) and, for the OG role, a starting year shown as years elapsed. Whether it is adding
 * or editing is decided in onPostCreate: an "id" extra loads the matching stored interest into
 * mInterest and the mTypeId/mRole/mYear fields, otherwise the delete button and year group are
 * hidden. Click handlers wired from the layout update those three fields. onSaveClick hands them
 * to the presenter, which reports back through showToast and close.
 */
package com.telririo.gospot.interest

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.telririo.gospot.R
import com.telririo.gospot.common.activity.IconNavBaseActivity
import com.telririo.gospot.common.dto.TypeDTO
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.interest.adapter.InterestGridAdapter
import com.telririo.gospot.interest.presenter.EditInterestPresenter
import com.telririo.gospot.interest.view.IEditInterestView

import java.util.Calendar

class EditInterestActivity : IconNavBaseActivity(), IEditInterestView {

    /**
     * Read once when the activity object is built, so it reflects stored interests at that moment;
     * used only for duplicate checks.
     */
    private val mMyInterest = SharedPreferencesUtils.getInterests()
    private val mPresenter = EditInterestPresenter(this)

    private lateinit var mAdapter: InterestGridAdapter
    private var mInterest: UserInterestDTO? = null

    /**
     * These stay -1 until the user picks a type, role or year, and are sent as-is on save.
     */
    private var mTypeId = -1
    private var mRole = -1
    private var mYear = -1

    // Child views are looked up on every access
    private val tv_title: TextView get() = findViewById(R.id.tv_title)
    private val tv_sub_title: TextView get() = findViewById(R.id.tv_sub_title)
    private val ib_head: ImageButton get() = findViewById(R.id.ib_head)
    private val nav_bt_save: Button get() = findViewById(R.id.nav_bt_save)
    private val interest_grid: GridView get() = findViewById(R.id.interest_grid)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        setContentView(R.layout.activity_edit_interest)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        PushToast.INSTANCE.init(this)

        tv_title.text = "我的兴趣"
        tv_sub_title.text = "选择你热爱的街头文化，可及时获取它的最新活动"
        tv_sub_title.setTextColor(resources.getColor(R.color.text_gray_dark, null))
        tv_sub_title.typeface = Typeface.DEFAULT
        tv_sub_title.textSize = 10F
        ib_head.setImageResource(R.mipmap.interest_icon)
        nav_bt_save.visibility = View.VISIBLE

        mAdapter = InterestGridAdapter(this, SharedPreferencesUtils.getTypes())
        interest_grid.adapter = mAdapter

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        interest_grid.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, id ->
                // 二次选择相同兴趣
                if (checkSelectedInterest(id)) {
                    PushToast.INSTANCE.showError("已选择过该兴趣")
                    return@OnItemClickListener
                }

                mAdapter.mSelected = position
                mAdapter.notifyDataSetChanged()

                val type = mAdapter.getItem(position) as TypeDTO
                mTypeId = type.key
            }

        // This is null only when the intent carries no extras; with extras but no "id" key, getInt
        // yields 0 and edit mode is entered.
        val id = intent.extras?.getInt("id")

        // 修改兴趣
        if (id != null) {

            for (interest in SharedPreferencesUtils.getInterests()) {
                if (interest.id != id) {
                    continue
                }

                // Grid position is derived from the type id minus one, so typeId 3 highlights
                // position 2.
                mAdapter.mSelected = interest.typeId - 1
                mAdapter.notifyDataSetChanged()

                mTypeId = interest.typeId
                mRole = interest.role

                mYear = interest.year
                mInterest = interest


                break
            }

            val new = findViewById<LinearLayout>(R.id.interest_new)
            val og = findViewById<LinearLayout>(R.id.interest_og)

            // Role 0 is "new", which has no year, so the year group is hidden; any other role
            // shows elapsed years, e.g. mYear 2015 in 2024 shows "9 年".
            if (mRole == 0) {
                new.isActivated = true
                val group = findViewById<Group>(R.id.interest_group_circle)
                group.visibility = View.GONE
            } else {
                og.isActivated = true
                val now = Calendar.getInstance()
                setYear((now.get(Calendar.YEAR) - mYear))
            }

            // 添加兴趣
        } else {
            val del = findViewById<Button>(R.id.interest_bt_delete)
            del.visibility = View.GONE
            val group = findViewById<Group>(R.id.interest_group_circle)
            group.visibility = View.GONE
        }
    }

    /**
     * Reports a type as taken when a stored interest already uses it, except while editing an
     * interest whose own type is the one clicked. E.g. editing an interest of type 2, clicking 2
     * is allowed, but clicking 5 when another interest has type 5 returns true.
     */
    private fun checkSelectedInterest(type: Long): Boolean {

        val intType = type.toInt()
        mMyInterest.forEach {
            if (it.typeId == intType && (mInterest == null ||
                        intType != mInterest!!.typeId)
            ) {
                return true
            }
        }

        return false
    }

    // 选择时间事件
    fun onSelectTimeClick(view: View) {
        val now = Calendar.getInstance()

        val start = Calendar.getInstance()
        // Month is zero-based in Calendar, so this is 1 January 1900; the end bound is the current
        // time.
        start.set(1900, 0, 1)

        val end = Calendar.getInstance()

        //时间选择器
        val pvTime = TimePickerBuilder(this,
            OnTimeSelectListener { date, _ ->
                val birth = Calendar.getInstance()
                birth.time = date
                // Only the year of the picked date is kept; the label then shows the years since
                // it.
                mYear = birth.get(Calendar.YEAR)

                Calendar.getInstance().also {
                    val age = it.get(Calendar.YEAR) - mYear
                    setYear(age)
                }

            })
            .setCancelColor(resources.getColor(R.color.text_black, null))
            .setSubmitColor(resources.getColor(R.color.text_black, null))
            .setOutSideColor(resources.getColor(R.color.clear, null))
            .setRangDate(start, end)
            .setDate(now)
            .setType(booleanArrayOf(true, false, false, false, false, false))
            .build()
        pvTime.show()
    }

    private fun setYear(year: Int) {
        findViewById<TextView>(R.id.interest_circle_age).setTextColor(
            getColor(R.color.text_black)
        )
        // Zero or negative differences, such as a year equal to the current one, display as "<1
        // 年".
        if (year > 0) {
            findViewById<TextView>(R.id.interest_circle_age).also {
                it.text = "$year 年"
            }
        } else {
            findViewById<TextView>(R.id.interest_circle_age).also {
                it.text = "<1 年"
            }

        }
    }

    /**
     * The delete button is hidden when adding, so mInterest is expected to be set when this runs.
     */
    fun onDeleteClick(view: View) {
        // 创建弹框
        AlertDialog.Builder(this)
            .setMessage("确定删除吗？")
            .setPositiveButton("确定") { _, _ ->
                mPresenter.deleteUserInterest(mInterest!!.id!!)
            }
            .setNegativeButton("取消") { _, _ ->
            }
            .create().show()
    }

    /**
     * With onOGClick this forms a two-way toggle: activating one option deactivates the other and
     * shows or hides the year group.
     */
    fun onNewClick(view: View) {
        view.isActivated = true

        val og = findViewById<LinearLayout>(R.id.interest_og)
        og.isActivated = false

        val group = findViewById<Group>(R.id.interest_group_circle)
        group.visibility = View.GONE

        mRole = 0
    }

    fun onOGClick(view: View) {
        view.isActivated = true

        val new = findViewById<LinearLayout>(R.id.interest_new)
        new.isActivated = false

        val group = findViewById<Group>(R.id.interest_group_circle)
        group.visibility = View.VISIBLE

        mRole = 1
    }

    /**
     * In edit mode the loaded interest object is changed in place before being sent, so its fields
     * hold the new choices even if the update fails.
     */
    override fun onSaveClick(view: View) {
        // 添加兴趣
        if (mInterest == null) {
            mPresenter.addUserInterest(mTypeId, mRole, mYear)
            // 修改兴趣
        } else {
            mInterest?.also {
                it.typeId = mTypeId
                it.role = mRole
                it.year = mYear
            }
            mPresenter.updateUserInterest(mInterest!!)
        }
    }

    override fun showToast(msg: String?, type: Int) {
        PushToast.INSTANCE.showToast(msg ?: "", type)
    }

    override fun close() {
        finish()
    }
}
