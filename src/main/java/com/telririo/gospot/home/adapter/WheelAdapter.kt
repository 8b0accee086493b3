/*
 * Renders each WheelData entry as a drawable for the wheel view. One shared wheel_item view is
 * laid out to the requested bounds, filled for that entry and drawn onto a new ARGB_8888 bitmap.
 * The icon is decided in rising precedence: iconRes or iconResSelected, then a round portrait kept
 * in cache under its icon string, then a background image when text is set. A portrait missing
 * from cache is downloaded, stored by the callback, and reported through
 * onDownloadIconListener.onIconDownloaded with its position, so the next getDrawable for that
 * entry finds it cached.
 */
package com.telririo.gospot.home.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.telririo.gospot.App
import com.telririo.gospot.R
import com.telririo.gospot.common.util.ImageUtils
import com.telririo.gospot.home.view.wheelView.adapter.WheelArrayAdapter

class WheelAdapter(val context: Context, entries: ArrayList<WheelData>) :
    WheelArrayAdapter<WheelData>(entries) {

    /**
     * Keyed by the icon string. Nothing shown removes entries, so each downloaded portrait lives
     * as long as the adapter.
     */
    private val cache: HashMap<String, Bitmap> = HashMap()
    /**
     * The same view serves every position, so each call resets title text, text and icon before
     * filling them.
     */
    private val itemView: View =
        LayoutInflater.from(App.instance()).inflate(R.layout.wheel_item, null)

    override fun getDrawable(position: Int, bounds: Rect, selected: Boolean): Drawable {
        // Measuring with EXACTLY and then laying out from 0,0 sizes the view to the bounds before
        // drawing; 200 by 200 bounds give a 200 by 200 view.
        itemView.measure(
            View.MeasureSpec.makeMeasureSpec(
                bounds.width(),
                View.MeasureSpec.EXACTLY
            ),
            View.MeasureSpec.makeMeasureSpec(
                bounds.height(),
                View.MeasureSpec.EXACTLY
            )
        )

        val width: Int = bounds.width()
        val height: Int = bounds.height()
        itemView.layout(0, 0, width, height)

        val item = items[position]
        itemView.findViewById<TextView>(R.id.wheel_item_title).text = item.title
        itemView.findViewById<TextView>(R.id.wheel_item_text).text = ""
        itemView.findViewById<ImageButton>(R.id.wheel_item_icon).setImageDrawable(null)
        if (item.iconRes != null) {
            // The selected icon is used only when the entry is selected and iconResSelected is
            // set; otherwise iconRes is used.
            if (item.iconResSelected != null && selected) {
                itemView.findViewById<ImageButton>(R.id.wheel_item_icon)
                    .setImageResource(item.iconResSelected!!)
            } else {
                itemView.findViewById<ImageButton>(R.id.wheel_item_icon)
                    .setImageResource(item.iconRes!!)
            }
        }

        if (!item.icon.isNullOrBlank()) { // a blank portrait is none
            val icon = item.icon!!
            val bitmap: Bitmap? = cache[icon]
            if (bitmap != null) {
                itemView.findViewById<ImageButton>(R.id.wheel_item_icon)
                    .setImageBitmap(bitmap)
            } else {
                // Until the download finishes, this drawable keeps whatever icon was set above,
                // iconRes or none. Calls made before the callback runs each start their own
                // download, since cache is filled only in the callback.
                ImageUtils.downloadRoundImage(ImageUtils.getPortraitUrl(item.icon!!, 170, 170)) {
                    cache[item.icon!!] = it
                    onDownloadIconListener.onIconDownloaded(position)
                }
            }
        }

        // Setting text replaces any icon chosen above, including a cached portrait, with the
        // selected or plain background image.
        if (!(item.text.isNullOrBlank())) {
            if (selected) {
                itemView.findViewById<ImageButton>(R.id.wheel_item_icon)
                    .setImageResource(R.mipmap.wheel_item_bg_selected)
            } else {
                itemView.findViewById<ImageButton>(R.id.wheel_item_icon)
                    .setImageResource(R.mipmap.wheel_item_bg)
            }
            itemView.findViewById<TextView>(R.id.wheel_item_text).text = item.text
        }

        // A new bitmap is created on every call at the exact size of the bounds.
        val bitmap: Bitmap = Bitmap.createBitmap(
            bounds.width(),
            bounds.height(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        itemView.draw(canvas)
        return BitmapDrawable(App.instance().resources, bitmap)
    }

    /**
     * Appends the entries; no change notification is sent here.
     */
    override fun addItems(data: ArrayList<WheelData>) {
        items.addAll(data)
    }
}
