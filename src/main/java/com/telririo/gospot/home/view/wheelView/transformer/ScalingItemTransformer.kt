/*
 * Scales each wheel item by its angular distance from the selection and shifts the selected item's
 * immediate neighbours outward so they clear its enlarged size. transform relies on layout having
 * been called with the selected item's state, which stores that item's scale and adapter position.
 */
package com.telririo.gospot.home.view.wheelView.transformer

import android.graphics.Rect

import com.telririo.gospot.home.view.wheelView.WheelView

import kotlin.math.abs
import kotlin.math.min

class ScalingItemTransformer : WheelItemTransformer {
    var maxScale:Float = 1.0f
    var selectPos: Int = -1
    override fun transform(itemState: WheelView.ItemState, itemBounds: Rect) {
        val yMove = 0
        var xMove = 0
        // Scale shrinks with angle, capped at 1.12 and floored at 0.9: angle 0 gives 1.12, angle
        // 10 gives 1.01.
        var scale = Math.min(1.12f, 1.15f - Math.min(0.25f, abs(itemState.angleFromSelection * 0.014f)))
        val bounds = itemState.bounds!!
        val width = bounds.width();
        val height = bounds.height();

        // neighbours of the selected item are pushed sideways by the selected item's scale
        if (itemState.adapterPosition != selectPos && abs(selectPos - itemState.adapterPosition) <2){
            if (itemState.angleFromSelection < 0){
                // With width 100 and maxScale 1.12 the shift is 15 px.
                xMove =  -((width * (maxScale - 1.0f) / 2) *2.5).toInt()
            }else {
                xMove = ((width * (maxScale - 1.0f) / 2) * 2.5).toInt()
            }
        }

        val widthInset = (width * (scale - 1) / 2).toInt();
        val heightInset = (height * (scale - 1) / 2).toInt();
        itemBounds[bounds.left - widthInset + xMove, bounds.top - heightInset + yMove, bounds.right + widthInset + xMove] =
            bounds.bottom + heightInset + yMove
    }

    override fun layout(itemState: WheelView.ItemState) {
        maxScale = itemState.angleFromSelection * 0.014f;
        maxScale = min(1.12f, 1.15f- min(0.25f,abs(maxScale)))
        selectPos = itemState.adapterPosition

    }
}
