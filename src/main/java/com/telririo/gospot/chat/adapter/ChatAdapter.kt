/*
 * Binds stored chat messages to rows, picking one of two row layouts by whether the sender is the
 * logged-in user. The layout resource id chosen in getItemViewType doubles as the view type, so
 * onCreateViewHolder inflates exactly that layout. onBindViewHolder then fills the portrait, the
 * text and an optional time label from the message's showTime flag.
 */
package com.telririo.gospot.chat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.telririo.gospot.R
import com.telririo.gospot.common.dao.Message
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.ImageUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils

import java.util.Date

/**
 * One's own messages on the right, the other side's on the left.
 */
class ChatAdapter(private val context: Context, private val items: List<Message>) :
    RecyclerView.Adapter<ChatAdapter.ChatHolder>() {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Read once when the adapter is built, so if the login changes afterwards the adapter has to
     * be created again for the sides to follow.
     */
    private val mUserId: Long = SharedPreferencesUtils.getUserId()

    override fun getItemViewType(position: Int): Int {
        // Because the view type is the layout id, RecyclerView recycles mine and other rows in
        // separate pools and never binds one into the other's layout.
        return if (items[position].from == mUserId) R.layout.item_chat_mine else R.layout.item_chat_other
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatHolder {
        return ChatHolder(mLayoutInflater.inflate(viewType, parent, false))
    }

    override fun onBindViewHolder(holder: ChatHolder, position: Int) {
        val message = items[position]

        // Reset first because a recycled holder may still show the previous row's portrait; a
        // blank portrait keeps this default.
        holder.portrait.setImageResource(R.mipmap.wheel_head_defaut)
        if (message.portrait.isNotBlank()) {
            Glide.with(context)
                .load(ImageUtils.getPortraitUrl(message.portrait, 128, 128))
                .into(holder.portrait)
        }

        holder.content.text = message.content

        // showTime is set by ChatModel.markTimes when a message comes more than five minutes after
        // the one before it.
        if (message.showTime) {
            val date = Date(message.sendTime)
            holder.time.text = DateUtils.getDateDetail(date) + " " + DateUtils.format(date, "HH:mm")
            holder.time.visibility = View.VISIBLE
        } else {
            // Both branches set visibility since holders are reused; GONE makes unlabelled rows
            // take no space.
            holder.time.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ChatHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val portrait: ImageView = itemView.findViewById(R.id.item_chat_iv_portrait)
        val content: TextView = itemView.findViewById(R.id.item_chat_tv_content)
        val time: TextView = itemView.findViewById(R.id.item_chat_tv_time)
    }
}
