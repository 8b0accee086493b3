/*
 * Adapts a list of MenuData rows to a ListView that shows either only the first row when collapsed
 * or every row when expanded. toggleState flips isOpen and notifies the list, which makes it read
 * getCount again. getView then sets each row's image visibility and picks a top, middle, bottom or
 * clear background from the position and the current count.
 */
package com.telririo.gospot.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.telririo.gospot.R
import com.telririo.gospot.common.util.SystemUtils

class MenuAdapter constructor(
    context: Context,
    private val resource: Int,
    objects: List<MenuData>
) : ArrayAdapter<MenuData>(context, resource, objects) {

    /**
     * 菜单是否展开
     */
    var isOpen = false

    /**
     * A collapsed menu shows only the first item, and an empty list yields 0 in both states.
     */
    override fun getCount(): Int {
        // 展开：item count
        // 未展开：一个 menu
        val itemCount = super.getCount()
        return when {
            isOpen && itemCount > 0 -> super.getCount()
            !isOpen && itemCount > 0 -> 1
            else -> 0
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View = convertView
            ?: LayoutInflater.from(context).inflate(resource, null).apply {
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, SystemUtils.dip2px(51f))
            }
        val menuData = getItem(position)
        menuData!!.img?.let {
            with(view.findViewById<ImageView>(R.id.menu_iv_img)) {
                visibility = View.VISIBLE
                setImageResource(it)
            }
            view.findViewById<TextView>(R.id.menu_tv_text).setBackgroundColor(context.getColor(R.color.clear))
        } ?: let {
            view.findViewById<ImageView>(R.id.menu_iv_img).visibility = View.GONE
        }
        view.findViewById<TextView>(R.id.menu_tv_text).text = menuData.text
        // count is the result of getCount, so a collapsed menu always draws its single row with a
        // clear background; with 3 rows open, positions 0, 1 and 2 get the top, middle and bottom
        // backgrounds.
        when {
            // 只有一个 item menu 时
            count == 1 -> {
                view.background = context.getDrawable(R.color.clear)
            }
            // 第一个 menu 时
            position == 0 -> {
                view.background = context.getDrawable(R.drawable.menu_top_bg)
            }
            // 最后一个 menu 时
            position == count - 1 -> {
                view.background = context.getDrawable(R.drawable.menu_bottom_bg)
            }
            // 中间的 menu
            else -> {
                // 中间项
                view.background = context.getDrawable(R.drawable.menu_middle_bg)
            }
        }
        return view
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        // The first row has its own view type, so the list recycles it only with other first-row
        // views.
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    fun toggleState() {
        isOpen = !isOpen
        notifyDataSetChanged()
    }
}
