/*
 * Shows ProgressData rows, each with a text on either side of a ProgressBar. On bind, the bar's
 * fill is animated from 0 up to the item's progress over 300 ms. Each ProgressHolder keeps the
 * animator it last started so a later bind of the same holder can cancel it first. The inflater is
 * built from the application context returned by App.instance(), not from the parent view.
 */
package com.telririo.gospot.home.adapter

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telririo.gospot.App
import com.telririo.gospot.R

class ProgressAdapter(val items: ArrayList<ProgressData>) :
    RecyclerView.Adapter<ProgressAdapter.ProgressHolder>() {
    class ProgressHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTextBefore: TextView = itemView.findViewById(R.id.bottom_text_before)
        val tvTextAfter: TextView = itemView.findViewById(R.id.bottom_text_after)
        val progressBar: ProgressBar = itemView.findViewById(R.id.bottom_progress)
        /**
         * Stays null until the holder is bound to an item with positive progress, and still refers
         * to the finished animator afterwards.
         */
        var animator: ValueAnimator? = null
    }

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(App.instance())

    override fun onBindViewHolder(holder: ProgressHolder, position: Int) {
        val data = items[position]
        holder.tvTextBefore.text = data.textBefore
        holder.tvTextAfter.text = data.textAfter

        // Reset first because holders are recycled, the previous item's animation stopped too; a
        // progress of zero or below skips the animation.
        holder.animator?.cancel()
        holder.progressBar.progress = 0
        if (data.progress > 0) {
            val animator = ValueAnimator.ofInt(0, data.progress)
            animator.duration = 300
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator?) {
                    // The cast holds because the animator was built with ofInt.
                    val value = animation!!.animatedValue as Int
                    holder.progressBar.progress = value
                }

            })
            animator.start()
            holder.animator = animator
        }
        // For progress of zero or below this sets the value directly and no animator runs. For
        // positive progress the running animator's later frame updates overwrite this value as it
        // climbs to the target.
        holder.progressBar.progress = data.progress
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgressHolder {
        val view: View = mLayoutInflater.inflate(R.layout.bottom_list_item, parent, false)
        return ProgressHolder(view)
    }

    data class ProgressData(
        val textBefore: String,
        val progress: Int,
        val textAfter: String
    )
}
