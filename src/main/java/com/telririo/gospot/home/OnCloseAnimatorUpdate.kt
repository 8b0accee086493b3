/*
 * Applies each frame of a closing animation. The animated integer becomes the bottom margin of the
 * right-bottom control column. The ambient view, its city text and its locate icon are then
 * resized. For wheel types other than RECOMMEND they grow with elapsed time; for RECOMMEND they
 * are set to fixed sizes taken from the activity. The passed-in LayoutParams are mutated each
 * frame and assigned back to their views.
 */
package com.telririo.gospot.home

import android.animation.ValueAnimator
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.telririo.gospot.R
import com.telririo.gospot.home.view.WheelType

class OnCloseAnimatorUpdate(
    private val activity: HomeActivity,
    private val lp: FrameLayout.LayoutParams,
    private val wheelType: WheelType,
    private val ambientLp: FrameLayout.LayoutParams,
    private val locateLp: RelativeLayout.LayoutParams,
    private val cityLp: RelativeLayout.LayoutParams
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The value is parsed from its string form, so it must print as a whole number: an Int
        // animator works, but a float one ("1.0") would throw NumberFormatException.
        val margin: Int = animation.animatedValue.toString().toInt()

        lp.bottomMargin = margin
        activity.findViewById<LinearLayout>(R.id.map_ll_right_bottom).layoutParams = lp

        if (wheelType != WheelType.RECOMMEND) {
            // 按动画进度缩放, 起始为0.33, 最大为1
            var progress = 0.33f + 1f * animation.currentPlayTime / animation.totalDuration
            ambientLp.bottomMargin = margin
            if (progress > 1f) progress = 1f
            ambientLp.height = (activity.mAmbientHeight * progress).toInt()
            ambientLp.width =
                ((activity.mAmbientWidth + activity.mCityOffset) * progress).toInt()
            activity.findViewById<TextView>(R.id.ambient_city).setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.mCitySizeBig * progress
            )
            locateLp.topMargin = (activity.mAmbientMarginTop * progress).toInt()
            cityLp.topMargin = (activity.mAmbientMarginTop * progress).toInt()

        } else {
            // 标记物信息
            ambientLp.bottomMargin = activity.mBottomMargin
            ambientLp.height = activity.mAmbientHeight + activity.mCityOffset
            ambientLp.width = activity.mAmbientWidth
        }
        // The params are reassigned even when unchanged, so the views pick up the values mutated
        // above.
        activity.findViewById<ImageView>(R.id.ambient_locate).layoutParams = locateLp
        activity.findViewById<TextView>(R.id.ambient_city).layoutParams = cityLp
        activity.findViewById<RelativeLayout>(R.id.ambient_view).layoutParams = ambientLp
    }
}
