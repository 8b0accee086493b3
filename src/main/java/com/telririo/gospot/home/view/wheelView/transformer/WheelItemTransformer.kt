/*
 * ScalingItemTransformer takes the selection from layout before transform positions each item.
 */
package com.telririo.gospot.home.view.wheelView.transformer

import android.graphics.Rect

import com.telririo.gospot.home.view.wheelView.WheelView

interface WheelItemTransformer {
    fun layout(itemState: WheelView.ItemState)
    fun transform(itemState: WheelView.ItemState, itemBounds: Rect)
}
