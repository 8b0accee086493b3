/*
 * Reacts to the bottom view's close, high-open and middle-open events by clearing map marker
 * state, animating the bottom margin of the right-bottom button column, and showing or hiding the
 * activity menu. Each callback looks up the same four views, casts their layout params to the
 * parent layout type, and passes them with the wheel type to a per-state update object given to
 * AnimationUtils.startValAnim with 300L. The start value is the column's current bottomMargin, so
 * each event continues from wherever the last one left the margin. Only the high state calls
 * showMenu; close and middle call hideMenu.
 */
package com.telririo.gospot.home

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.orhanobut.logger.Logger
import com.telririo.gospot.R
import com.telririo.gospot.common.util.AnimationUtils
import com.telririo.gospot.home.view.BottomView
import com.telririo.gospot.home.view.WheelType

/**
 * Reads and writes public marker fields of the activity, so the activity's layout must contain all
 * four view ids looked up below.
 */
class HomeBottomViewListener(private val activity: HomeActivity) : BottomView.BottomViewListener {
    override fun onClose(wheelType: WheelType) {
        //地图恢复成未选中状态
        activity.mSelectedMarker?.let {
            activity.deselectMarker()
        }
        // The temporary marker is removed from the map and the field set to null, so a second
        // close finds nothing to remove.
        activity.mTmpMarker?.let {
            it.remove()
            activity.mTmpMarker = null
        }
        // 底部按钮框
        val btnBottomContainer =
            activity.findViewById<LinearLayout>(R.id.map_ll_right_bottom)
        // The casts assume map_ll_right_bottom and ambient_view sit directly in a FrameLayout and
        // the locate button and city label in a RelativeLayout; any other parent type throws
        // ClassCastException here.
        val btnBottomContainerLayoutParams =
            btnBottomContainer.layoutParams as FrameLayout.LayoutParams
        // 环绕地图
        val ambientContainer = activity.findViewById<RelativeLayout>(R.id.ambient_view)
        val ambientContainerLayoutParams =
            ambientContainer.layoutParams as FrameLayout.LayoutParams
        // 定位按钮
        val locateBtn = activity.findViewById<ImageView>(R.id.ambient_locate)
        val locateBtnLayoutParams = locateBtn.layoutParams as RelativeLayout.LayoutParams
        // 当前城市
        val city = activity.findViewById<TextView>(R.id.ambient_city)
        val cityLayoutParams = city.layoutParams as RelativeLayout.LayoutParams
        // The target is the base margin alone, so the column returns to its resting offset; e.g.
        // from 240 back to an mBottomMargin of 40.
        AnimationUtils.startValAnim(
            btnBottomContainerLayoutParams.bottomMargin,
            activity.mBottomMargin,
            OnCloseAnimatorUpdate(
                activity,
                btnBottomContainerLayoutParams,
                wheelType,
                ambientContainerLayoutParams,
                locateBtnLayoutParams,
                cityLayoutParams
            ),
            300L
        )
        activity.hideMenu()
    }

    override fun onOpenHigh(wheelType: WheelType, height: Int) {
        Logger.d("on open height:${height}")
        // 底部按钮框
        val btnBottomContainer =
            activity.findViewById<LinearLayout>(R.id.map_ll_right_bottom)
        val btnBottomContainerLayoutParams =
            btnBottomContainer.layoutParams as FrameLayout.LayoutParams
        // 环绕地图
        val ambientContainer = activity.findViewById<RelativeLayout>(R.id.ambient_view)
        val ambientContainerLayoutParams =
            ambientContainer.layoutParams as FrameLayout.LayoutParams
        // 定位按钮
        val locateBtn = activity.findViewById<ImageView>(R.id.ambient_locate)
        val locateBtnLayoutParams = locateBtn.layoutParams as RelativeLayout.LayoutParams
        // 当前城市
        val city = activity.findViewById<TextView>(R.id.ambient_city)
        val cityLayoutParams = city.layoutParams as RelativeLayout.LayoutParams
        // The target adds the reported height to the base margin, e.g. an mBottomMargin of 40 and
        // a height of 200 give 240.
        AnimationUtils.startValAnim(
            btnBottomContainerLayoutParams.bottomMargin,
            activity.mBottomMargin + height,
            OnOpenHighAnimatorUpdate(
                activity,
                btnBottomContainerLayoutParams,
                wheelType,
                ambientContainerLayoutParams,
                locateBtnLayoutParams,
                cityLayoutParams
            ),
            300L
        )
        // Only this state shows the menu; the middle and close states hide it.
        activity.showMenu()
    }

    override fun onOpenMiddle(wheelType: WheelType, height: Int) {
        // 底部按钮框
        val btnBottomContainer =
            activity.findViewById<LinearLayout>(R.id.map_ll_right_bottom)
        val btnBottomContainerLayoutParams =
            btnBottomContainer.layoutParams as FrameLayout.LayoutParams
        // 环绕地图
        val ambientContainer = activity.findViewById<RelativeLayout>(R.id.ambient_view)
        val ambientContainerLayoutParams =
            ambientContainer.layoutParams as FrameLayout.LayoutParams
        // 定位按钮
        val locateBtn = activity.findViewById<ImageView>(R.id.ambient_locate)
        val locateBtnLayoutParams = locateBtn.layoutParams as RelativeLayout.LayoutParams
        // 当前城市
        val city = activity.findViewById<TextView>(R.id.ambient_city)
        val cityLayoutParams = city.layoutParams as RelativeLayout.LayoutParams
        // Uses the same target formula as onOpenHigh but its own update object, and the menu stays
        // hidden in this state.
        AnimationUtils.startValAnim(
            btnBottomContainerLayoutParams.bottomMargin,
            activity.mBottomMargin + height,
            OnOpenMiddleAnimatorUpdate(
                activity,
                btnBottomContainerLayoutParams,
                wheelType,
                ambientContainerLayoutParams,
                locateBtnLayoutParams,
                cityLayoutParams
            ),
            300L
        )
        activity.hideMenu()
    }
}
