/*
 * Shows one row per conversation: the other user's portrait, aka, last message, its time and an
 * unread badge. The rows read each ChatListItem as it is at bind time. ChatModel.getAllUserInfo
 * changes the aka and portrait of these same items in place and reports whether any changed, and
 * only rows bound after such a change show the new values.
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
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.ImageUtils

import java.util.Date

/**
 * A row's click reaches ChatListActivity.onItemClick through android:onClick in item_chat_list.
 */
class ChatListAdapter(private val context: Context, val items: List<ChatListItem>) :
    RecyclerView.Adapter<ChatListAdapter.ChatListHolder>() {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatListHolder {
        return ChatListHolder(mLayoutInflater.inflate(R.layout.item_chat_list, parent, false))
    }

    override fun onBindViewHolder(holder: ChatListHolder, position: Int) {
        val item = items[position]

        // A recycled holder may still hold another row's image, so the default goes in before any
        // load; a blank portrait keeps it.
        holder.portrait.setImageResource(R.mipmap.wheel_head_defaut)
        if (item.portrait.isNotBlank()) {
            Glide.with(context)
                .load(ImageUtils.getPortraitUrl(item.portrait, 128, 128))
                .into(holder.portrait)
        }

        holder.aka.text = item.aka
        holder.content.text = item.content

        // Today's messages show the clock time, older ones the day.
        val date = Date(item.sendTime)
        val day = DateUtils.getDateDetail(date)
        // An exact string match against the label getDateDetail returns for today. Any other
        // label, such as an earlier day's, is shown as it is, without the clock time.
        holder.time.text = if (day == "今天") DateUtils.format(date, "HH:mm") else day

        // Any positive count is shown as its plain number, for example 3 as "3"; zero hides the
        // badge.
        if (item.unreadCount > 0) {
            holder.unread.text = item.unreadCount.toString()
            holder.unread.visibility = View.VISIBLE
        } else {
            // Hidden explicitly because a reused holder may still show the badge of an earlier
            // row.
            holder.unread.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ChatListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val portrait: ImageView = itemView.findViewById(R.id.item_chat_list_iv_portrait)
        val aka: TextView = itemView.findViewById(R.id.item_chat_list_tv_aka)
        val content: TextView = itemView.findViewById(R.id.item_chat_list_tv_content)
        val time: TextView = itemView.findViewById(R.id.item_chat_list_tv_time)
        val unread: TextView = itemView.findViewById(R.id.item_chat_list_tv_unread)
    }
}
