/*
 * Contract the wheel reads data through: items by position, a count, an optional drawable per
 * position, appending items.
 */
package com.telririo.gospot.home.view.wheelView.adapter

import android.graphics.Rect
import android.graphics.drawable.Drawable

import java.util.ArrayList

interface WheelViewAdapter<T> {

    fun getItem(position: Int): T
    fun getCount(): Int
    fun getDrawable(position: Int, bounds: Rect, selected: Boolean): Drawable?
    fun addItems(data: ArrayList<T>)
}
