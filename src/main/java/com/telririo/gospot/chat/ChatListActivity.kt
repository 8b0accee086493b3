/*
 * Lists recent conversations in a RecyclerView whose adapter is backed by the presenter's mList.
 * The presenter fills that list and calls reloadData, which redraws every row. The list is fetched
 * on each onResume and again whenever a local CHAT_NEW_MESSAGE broadcast arrives. The receiver is
 * registered only between onResume and onPause, so broadcasts sent while the screen is hidden are
 * missed, but the next resume fetches the list again. Tapping a row opens ChatActivity for that
 * row's sender.
 */
package com.telririo.gospot.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telririo.gospot.R
import com.telririo.gospot.chat.adapter.ChatListAdapter
import com.telririo.gospot.chat.presenter.ChatListPresenter
import com.telririo.gospot.chat.view.IChatListView
import com.telririo.gospot.common.activity.NavBaseActivity
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.util.NavUtils
import com.telririo.gospot.common.util.NotificationUtils

class ChatListActivity : NavBaseActivity(), IChatListView {

    private val mPresenter = ChatListPresenter(this)
    /**
     * A single instance, so the unregister in onPause removes exactly what onResume registered.
     */
    private val mNewMessageReceiver = NewMessageReceiver()
    private lateinit var mAdapter: ChatListAdapter
    private lateinit var mLocalBroadcastManager: LocalBroadcastManager

    // Child views are looked up on every access
    private val nav_tv_title: TextView get() = findViewById(R.id.nav_tv_title)
    private val chatList_rv: RecyclerView get() = findViewById(R.id.chatList_rv)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)

        nav_tv_title.text = "最近联系"

        // The adapter shares mList with the presenter instead of copying it.
        mAdapter = ChatListAdapter(this, mPresenter.mList)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        chatList_rv.layoutManager = layoutManager
        chatList_rv.adapter = mAdapter

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        //通知检查
        NotificationUtils.checkNotificationsEnable(this)
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched before the receiver is registered, so a broadcast can also trigger a
        // second fetch.
        mPresenter.getList()
        //注册广播接收者
        mLocalBroadcastManager.registerReceiver(mNewMessageReceiver, IntentFilter(BroadcastConstants.CHAT_NEW_MESSAGE))
    }

    override fun onPause() {
        super.onPause()
        //销毁广播接收者
        mLocalBroadcastManager.unregisterReceiver(mNewMessageReceiver)
    }

    override fun reloadData() {
        mAdapter.notifyDataSetChanged()
    }

    fun onItemClick(view: View) {
        // The tapped view must be a direct child of chatList_rv for its adapter position to index
        // mAdapter.items.
        val position = chatList_rv.getChildAdapterPosition(view)
        val item = mAdapter.items[position]

        val bundle = Bundle()
        // The row's from value becomes the userId that ChatActivity reads with getLongExtra.
        bundle.putLong("userId", item.from)
        bundle.putString("aka", item.aka)
        bundle.putString("portrait", item.portrait)
        NavUtils.goActivity(this, ChatActivity::class.java, bundle)
    }

    inner class NewMessageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every broadcast causes a full fetch, whatever the intent carries.
            mPresenter.getList()
        }
    }
}
