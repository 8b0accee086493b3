/*
 * Applies each frame of an opening animation to a middle state. The right-bottom control column
 * follows the animated bottom margin. For wheel types other than RECOMMEND, the ambient view
 * follows that margin and shrinks to one third of its height and half its width plus
 * mCityOffsetSmall, with small city text and no top margins. For RECOMMEND, it stays at the fixed
 * bottom margin, with mCityOffset added to its height and large text.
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

class OnOpenMiddleAnimatorUpdate(
    private val activity: HomeActivity,
    private val lp: FrameLayout.LayoutParams,
    private val wheelType: WheelType,
    private val ambientLp: FrameLayout.LayoutParams,
    private val locateLp: RelativeLayout.LayoutParams,
    private val cityLp: RelativeLayout.LayoutParams
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The value is parsed from its string form, so the animator must yield whole numbers, such
        // as an Int animator.
        val margin: Int = animation.animatedValue.toString().toInt()
        // 定位图标等元素位移
        lp.bottomMargin = margin
        activity.findViewById<LinearLayout>(R.id.map_ll_right_bottom).layoutParams = lp
        if (wheelType != WheelType.RECOMMEND) {
            // 轮播图
            ambientLp.bottomMargin = margin
            ambientLp.height = activity.mAmbientHeight / 3
            // Example: mAmbientWidth 300 and mCityOffsetSmall 20 give 300 / 2 + 20 = 170.
            ambientLp.width = activity.mAmbientWidth / 2 + activity.mCityOffsetSmall
            activity.findViewById<TextView>(R.id.ambient_city)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.mCitySizeSmall)
            // Zero removes the top offset that other states give the locate icon and the city
            // text.
            locateLp.topMargin = 0
            cityLp.topMargin = 0
        } else {
            // 标记物信息
            ambientLp.bottomMargin = activity.mBottomMargin
            // Width is not set in this branch, so it stays at whatever an earlier state left.
            ambientLp.height = activity.mAmbientHeight + activity.mCityOffset
            activity.findViewById<TextView>(R.id.ambient_city)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.mCitySizeBig)
            locateLp.topMargin = activity.mAmbientMarginTop
            cityLp.topMargin = activity.mAmbientMarginTop
        }
        activity.findViewById<RelativeLayout>(R.id.ambient_view).layoutParams = ambientLp
        activity.findViewById<ImageView>(R.id.ambient_locate).layoutParams = locateLp
        activity.findViewById<TextView>(R.id.ambient_city).layoutParams = cityLp
    }
}
