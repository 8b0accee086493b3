/*
 * Shows each TypeDTO as a grid cell with its name and its en text. The cell at position mSelected
 * gets the selected background, and every other cell gets the normal one.
 */
package com.telririo.gospot.interest.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.telririo.gospot.App
import com.telririo.gospot.R
import com.telririo.gospot.common.dto.TypeDTO

class InterestGridAdapter(private val context: Context, private val items: List<TypeDTO>) : BaseAdapter() {// 上下文
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(App.instance())
    /**
     * Position of the selected cell, where -1 matches no position so no cell is selected. The grid
     * only shows a change after it redraws its views.
     */
    var mSelected : Int = -1
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled cell when there is one and inflates a new one otherwise. No parent
        // is passed, so the inflated view is not attached here.
        @SuppressLint("ViewHolder") val view = convertView ?: mLayoutInflater.inflate(R.layout.item_interest, null)
        val item = items[position]

        val name: TextView = view.findViewById(R.id.interest_tv_name)
        name.text = item.name

        val en = view.findViewById<TextView>(R.id.interest_tv_en)
        en.text = item.en

        // Both branches set a background, because a recycled cell may still have the selected
        // background from its previous position.
        if (mSelected  == position) {
            view.background = context.getDrawable(R.mipmap.interest_item_bg_selected)
        } else {
            view.background = context.getDrawable(R.mipmap.interest_item_bg)
        }

        return view
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Uses the item's key as the row id, converted to Long.
        return items[position].key.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

}
