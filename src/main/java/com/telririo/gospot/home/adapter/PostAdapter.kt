/*
 * Binds a fixed list of PostDTO posts into item_post rows for a RecyclerView. onCreateViewHolder
 * inflates a row and PostHolder looks up its five views once. onBindViewHolder then fills the
 * portrait, name, content and time. It shows the delete label only on posts whose userId equals
 * mUserId, which is read from SharedPreferencesUtils when the adapter is built.
 */
package com.telririo.gospot.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.telririo.gospot.R
import com.telririo.gospot.common.dto.PostDTO
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.ImageUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.view.OvalImageView

class PostAdapter(private val context: Context, private val items: List<PostDTO>) :
    RecyclerView.Adapter<PostAdapter.PostHolder>() {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Read once at construction. Because it is a public var it can be changed later, but rows
     * already bound keep their delete visibility until they are bound again.
     */
    var mUserId: Long = SharedPreferencesUtils.getUserId()

    override fun onBindViewHolder(holder: PostHolder, position: Int) {
        val dto = items[position]

        // Holders are recycled, so the previous row's pending load is cleared and the default
        // portrait is set first; a null or blank portrait would otherwise get the previous row's image.
        Glide.with(context).clear(holder.portrait)
        holder.portrait.setImageResource(R.mipmap.wheel_head_defaut)

        dto.portrait?.also {
            if (it.isNotBlank()) {
                Glide.with(context)
                    .load(ImageUtils.getPortraitUrl(dto.portrait, 128, 128))
                    .into(holder.portrait)
            }
        }

        holder.title.text = dto.aka
        holder.content.text = dto.content

        // A null date label becomes empty. When the label equals 今天 the clock time is appended, so
        // a post at 14:05 shows "今天 14:05". Any other label is shown as returned.
        var time: String = DateUtils.getDateDetail(dto.createTime) ?: ""
        if (time == "今天") {
            time += " " + DateUtils.format(dto.createTime, "HH:mm")
        }
        holder.time.text = time

        if (dto.userId == mUserId) {
            holder.delete.visibility = View.VISIBLE
        } else {
            holder.delete.visibility = View.GONE
        }

        // The tag holds the adapter position at bind time, so it goes stale if items move without
        // the row being rebound.
        holder.delete.tag = position
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostHolder {
        val view: View = mLayoutInflater.inflate(R.layout.item_post, parent, false)
        return PostHolder(view)
    }

    inner class PostHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val portrait: ImageView = itemView.findViewById<OvalImageView>(R.id.post_iv_portrait)
        val content: TextView = itemView.findViewById(R.id.post_tv_content)
        val title: TextView = itemView.findViewById(R.id.post_tv_title)
        val time: TextView = itemView.findViewById(R.id.post_tv_time)
        val delete: TextView = itemView.findViewById(R.id.post_tv_delete)
    }
}
