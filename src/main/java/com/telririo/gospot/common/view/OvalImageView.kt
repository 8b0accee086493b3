/*
 * Draws an ImageView's content clipped to a rectangle with 5dp rounded corners. Each onDraw builds
 * a rounded-rect path from the current width and height, enables anti-aliasing and bitmap
 * filtering on the canvas, clips to the path and only then lets the base class draw, so the image
 * lands inside the rounded shape.
 */
package com.telririo.gospot.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.telririo.gospot.common.util.SystemUtils

class OvalImageView : AppCompatImageView {

    /**
     * Holds an x and y radius pair for each corner, the eight-value layout Path.addRoundRect
     * expects.
     */
    private val rids = floatArrayOf(
        SystemUtils.dip2px(5f).toFloat(),
        SystemUtils.dip2px(5f).toFloat(),//左上角
        SystemUtils.dip2px(5f).toFloat(),
        SystemUtils.dip2px(5f).toFloat(), //右上角
        SystemUtils.dip2px(5f).toFloat(),
        SystemUtils.dip2px(5f).toFloat(),  //右下角
        SystemUtils.dip2px(5f).toFloat(),
        SystemUtils.dip2px(5f).toFloat()    //左下角
    )

    //设置抗锯齿
    private val pfd = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas?) {
        val path = Path()
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), rids, Path.Direction.CW)
        canvas?.drawFilter = pfd
        canvas?.clipPath(path)
        super.onDraw(canvas)
    }

}
