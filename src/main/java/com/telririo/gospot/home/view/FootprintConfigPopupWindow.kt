/*
 * A full-screen popup lets the user pick a footprint role (0, 1 or 2) and, for roles 0 and 1, a
 * type from a grid, then stores both in the user config kept by SharedPreferencesUtils. The init
 * block inflates the layout and restores any saved role and type through loadData first, so mRole
 * and mType already hold saved values when click handlers are wired, the panel height is chosen
 * and initGrid marks the selected cell. Role clicks, grid clicks and the save button all share
 * mRole, mType, the label text and the save button's activated state. Saving hands the label text
 * to saveListener through the view's tag and then dismisses.
 */
package com.telririo.gospot.home.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.telririo.gospot.R
import com.telririo.gospot.common.dto.TypeDTO
import com.telririo.gospot.common.dto.user.UserConfigDTO
import com.telririo.gospot.common.util.AnimationUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.SystemUtils
import com.telririo.gospot.common.util.TypeUtils
import com.telririo.gospot.interest.adapter.InterestGridAdapter

class FootprintConfigPopupWindow(val context: Context, private val saveListener: View.OnClickListener) : PopupWindow(context) {

    /**
     * -1 means no role chosen yet; the three role rows set 0, 1 or 2.
     */
    private var mRole: Int = -1
    /**
     * Only a value above 0 counts as a chosen type in the label and save checks; a grid click sets
     * it to the key of the clicked TypeDTO.
     */
    private var mType: Int = -1
    /**
     * Panel height in pixels while no role is chosen; maxHeight is the height after one is chosen.
     */
    private val minHeight = SystemUtils.dip2px(250F)
    private val maxHeight = SystemUtils.dip2px(650F)
    /**
     * Assigned only after loadData and before initGrid, which reads it, so initGrid must not move
     * above the assignment.
     */
    private lateinit var mAdapter: InterestGridAdapter

    init {
        val footprintView = LayoutInflater.from(context).inflate(R.layout.pop_footprint_config, null)
        contentView = footprintView

        contentView.findViewById<TextView>(R.id.tv_title).text = "足迹标签"
        contentView.findViewById<TextView>(R.id.tv_sub_title).text = "设置标签可让圈子的人更好地找到你"
        contentView.findViewById<TextView>(R.id.tv_sub_title).setTextColor(context.resources.getColor(R.color.text_gray_dark, null))
        contentView.findViewById<TextView>(R.id.tv_sub_title).typeface = Typeface.DEFAULT
        contentView.findViewById<TextView>(R.id.tv_sub_title).textSize = 10F
        contentView.findViewById<ImageButton>(R.id.ib_head).setImageResource(R.mipmap.footprint_icon)

        // Kept as a var captured by the save handler, which creates a config when none was stored.
        var config: UserConfigDTO? = loadData()

        contentView.findViewById<ImageButton>(R.id.back).setOnClickListener {
            dismiss()
        }

        contentView.findViewById<LinearLayout>(R.id.footprint_new).setOnClickListener {
            // Only the first role choice grows the panel; later switches between roles leave the
            // height alone.
            if (mRole == -1) {
                showAll()
            }
            mRole = 0
            contentView.findViewById<LinearLayout>(R.id.footprint_new).isActivated = true
            contentView.findViewById<LinearLayout>(R.id.footprint_og).isActivated = false
            contentView.findViewById<LinearLayout>(R.id.footprint_pass).isActivated = false
            // Switching role keeps the chosen type and rebuilds the label for the new role; with
            // no type the label is cleared and save is greyed out.
            if (mType > 0) {
                contentView.findViewById<TextView>(R.id.footprint_tv_label).text =
                        "#" + TypeUtils.getLine(mType, mRole) + "#"
            } else {
                contentView.findViewById<TextView>(R.id.footprint_tv_label).text = ""
                contentView.findViewById<Button>(R.id.footprint_bt_save).isActivated = false
            }
            contentView.findViewById<Group>(R.id.footprint_group_type).visibility = View.VISIBLE
        }
        contentView.findViewById<LinearLayout>(R.id.footprint_og).setOnClickListener {
            if (mRole == -1) {
                showAll()
            }
            mRole = 1
            contentView.findViewById<LinearLayout>(R.id.footprint_new).isActivated = false
            contentView.findViewById<LinearLayout>(R.id.footprint_og).isActivated = true
            contentView.findViewById<LinearLayout>(R.id.footprint_pass).isActivated = false
            if (mType > 0) {
                contentView.findViewById<TextView>(R.id.footprint_tv_label).text =
                        "#" + TypeUtils.getLine(mType, mRole) + "#"
            } else {
                contentView.findViewById<TextView>(R.id.footprint_tv_label).text = ""
                contentView.findViewById<Button>(R.id.footprint_bt_save).isActivated = false
            }
            contentView.findViewById<Group>(R.id.footprint_group_type).visibility = View.VISIBLE
        }
        contentView.findViewById<LinearLayout>(R.id.footprint_pass).setOnClickListener {
            if (mRole == -1) {
                showAll()
            }
            mRole = 2
            contentView.findViewById<LinearLayout>(R.id.footprint_new).isActivated = false
            contentView.findViewById<LinearLayout>(R.id.footprint_og).isActivated = false
            contentView.findViewById<LinearLayout>(R.id.footprint_pass).isActivated = true
            // Role 2 needs no type: the type group is hidden but keeps its space, the label is
            // fixed and save is enabled at once. mType stays as it was, so a save still stores the
            // last picked type.
            contentView.findViewById<TextView>(R.id.footprint_tv_label).text = "#我来过这里#"
            contentView.findViewById<Group>(R.id.footprint_group_type).visibility = View.INVISIBLE
            contentView.findViewById<Button>(R.id.footprint_bt_save).isActivated = true
        }

        //设置弹出窗体动画效果
        this.animationStyle = R.style.popwin_anim_style
        //设置弹出窗体的宽高
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        this.height = ViewGroup.LayoutParams.MATCH_PARENT
//未选择角色时使用较低的高度
        contentView.findViewById<TouchConstraintLayout>(R.id.footprint_cl).apply {
            var params = this.layoutParams as RelativeLayout.LayoutParams
            // Reads mRole as restored by loadData. A saved role opens at full height, and none
            // opens at the short height that showAll later grows.
            // Qualified, as ConstraintLayout's own minHeight and maxHeight would be read here.
            params.height = if (mRole == -1) this@FootprintConfigPopupWindow.minHeight else this@FootprintConfigPopupWindow.maxHeight
            this.layoutParams = params
        }
//设置弹出窗体可点击
        this.isFocusable = true

//实例化一个透明的ColorDrawable
        val dw = ColorDrawable(0x0)
        isClippingEnabled = false

//设置弹出窗体的背景
        this.setBackgroundDrawable(dw)

//触摸位置在选择框上方时销毁弹出框
        contentView.setOnTouchListener(object : View.OnTouchListener {
            // Every event is consumed. Only a release or cancel above the panel's top edge
            // dismisses; with the top at 800 px, lifting at y 500 closes the popup and at 900 it
            // stays open.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val cl = v.findViewById<TouchConstraintLayout>(R.id.footprint_cl)
                val panelTop = cl.top
                val y = event.y.toInt()
                when (event.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (y < panelTop) {
                        dismiss()
                    }
                }
                return true
            }
        })

        // The grid cells come from the types stored in SharedPreferencesUtils.
        mAdapter = InterestGridAdapter(context, SharedPreferencesUtils.getTypes())
        initGrid()

        contentView.findViewById<Button>(R.id.footprint_bt_save).setOnClickListener {
            // Nothing is saved until a role is chosen, and a type too for roles 0 and 1.
            if (mRole < 0 || (mRole != 2 && mType <= 0)) return@setOnClickListener
            // The first save with no stored config creates one for the current user id.
            if (config == null) {
                config = UserConfigDTO(SharedPreferencesUtils.getUserId())
            }
            config!!.footprintRole = mRole
            config!!.footprintType = mType
            SharedPreferencesUtils.saveUserConfig(config!!)
            // The tag carries the shown label to saveListener, which receives the save button as
            // its view.
            it.tag = contentView.findViewById<TextView>(R.id.footprint_tv_label).text
            saveListener.onClick(it)
            dismiss()
        }
        // The panel's own close callback also dismisses the popup.
        contentView.findViewById<TouchConstraintLayout>(R.id.footprint_cl).mCloseListener = object : TouchConstraintLayout.CloseListener {
            override fun onClose() {
                dismiss()
            }
        }
    }

    /**
     * When a config is stored, loads its role and type, activates the matching role row, shows or
     * hides the type group, enables save and builds the label through TypeUtils.getLine even for
     * role 2. Returns the stored config, or null with fields and views left untouched.
     */
    private fun loadData(): UserConfigDTO? {
        var ret = SharedPreferencesUtils.getUserConfig()
        if (null != ret) {
            mRole = ret.footprintRole
            mType = ret.footprintType
            when (mRole) {
                0 -> {
                    contentView.findViewById<LinearLayout>(R.id.footprint_new).isActivated = true
                    contentView.findViewById<Group>(R.id.footprint_group_type).visibility = View.VISIBLE
                }
                1 -> {
                    contentView.findViewById<LinearLayout>(R.id.footprint_og).isActivated = true
                    contentView.findViewById<Group>(R.id.footprint_group_type).visibility = View.VISIBLE
                }
                2 -> {
                    contentView.findViewById<LinearLayout>(R.id.footprint_pass).isActivated = true
                    contentView.findViewById<Group>(R.id.footprint_group_type).visibility = View.INVISIBLE
                }
            }
            contentView.findViewById<Button>(R.id.footprint_bt_save).isActivated = true
            contentView.findViewById<TextView>(R.id.footprint_tv_label).text =
                    "#" + TypeUtils.getLine(mType, mRole) + "#"
        }
        return ret
    }

    private fun initGrid() {
        // The adapter selects by grid position while mType holds a type key, so a key is shifted
        // down by one: a saved key 3 marks position 2, and the unset -1 gives -2.
        mAdapter.mSelected = mType -1
        contentView.findViewById<GridView>(R.id.interest_grid).adapter = mAdapter

        contentView.findViewById<GridView>(R.id.interest_grid)
                .setOnItemClickListener { _, _, position, _ ->
                    mAdapter.mSelected = position
                    mAdapter.notifyDataSetChanged()
                    val item = mAdapter.getItem(position) as TypeDTO
                    mType = item.key
                    contentView.findViewById<Button>(R.id.footprint_bt_save).isActivated = true
                    contentView.findViewById<TextView>(R.id.footprint_tv_label).text =
                            "#" + TypeUtils.getLine(mType, mRole) + "#"
                }
    }

    /**
     * Grows the panel from minHeight to maxHeight with a 300 duration passed to
     * AnimationUtils.startValAnim.
     */
    private fun showAll() {
        val cl = contentView.findViewById<TouchConstraintLayout>(R.id.footprint_cl)
        var lp = cl.layoutParams as RelativeLayout.LayoutParams
        AnimationUtils.startValAnim(
                minHeight,
                maxHeight,
                ValueAnimator.AnimatorUpdateListener {
                    // The same params object is changed on each frame and set again, since
                    // assigning layoutParams is what makes the view lay out at the new height.
                    lp.height = it.animatedValue.toString().toInt()
                    contentView.findViewById<TouchConstraintLayout>(R.id.footprint_cl).layoutParams = lp
                },
                300
        )
    }
}
