/*
 * Base wheel adapter backed by an ArrayList; getItem indexes the list directly, so positions must
 * lie in 0 until getCount.
 */
package com.telririo.gospot.home.view.wheelView.adapter

import java.util.ArrayList

abstract class WheelArrayAdapter<T>(val items: ArrayList<T>) : WheelViewAdapter<T> {
    interface OnDownloadIconListener {
        fun onIconDownloaded(position: Int)
    }

    lateinit var onDownloadIconListener: OnDownloadIconListener

    override fun getItem(position: Int): T {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }
}
