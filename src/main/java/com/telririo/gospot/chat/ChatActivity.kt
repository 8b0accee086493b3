/*
 * Shows a one-to-one conversation with the user whose id, aka and portrait arrive as intent
 * extras, while ChatPresenter loads and sends the messages. The adapter wraps the presenter's
 * messageList directly, so the presenter changes that list and then calls notifyInsert,
 * scrollToPosition or noMoreData to keep the RecyclerView in step. The first load runs in
 * onPostCreate, after onCreate has built the adapter, and each pull on the refresh header calls
 * getChatMsgList again. While the screen is resumed, the presenter is given this user as the
 * message receiver and unread messages are marked read. onPause sets the receiver back to 0.
 */
package com.telririo.gospot.chat

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.telririo.gospot.R
import com.telririo.gospot.chat.adapter.ChatAdapter
import com.telririo.gospot.chat.presenter.ChatPresenter
import com.telririo.gospot.chat.view.IChatView
import com.telririo.gospot.common.activity.NavBaseActivity
import com.telririo.gospot.common.util.InputResizeHelper
import com.telririo.gospot.common.util.SystemUtils

class ChatActivity : NavBaseActivity(), IChatView {

    private val mPresenter = ChatPresenter(this)

    private lateinit var mAdapter: ChatAdapter
    private var mUserId = 0L
    private var mAka = ""
    private var mPortrait = ""

    // Child views are looked up on every access
    private val nav_tv_title: TextView get() = findViewById(R.id.nav_tv_title)
    private val chat_refresh_layout: SmartRefreshLayout get() = findViewById(R.id.chat_refresh_layout)
    private val chat_rv: RecyclerView get() = findViewById(R.id.chat_rv)
    private val chat_footer: ClassicsFooter get() = findViewById(R.id.chat_footer)
    private val chat_et_input: EditText get() = findViewById(R.id.chat_et_input)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // The resize callback reads mAdapter, which is only assigned further down, so it must not
        // fire before onCreate finishes.
        InputResizeHelper.assistActivity(this) {
            chat_rv.scrollToPosition(mAdapter.itemCount - 1)
        }

        // A missing userId becomes 0, the same value onPause uses to clear the receiver.
        mUserId = intent.getLongExtra("userId", 0)
        mAka = intent.getStringExtra("aka") ?: ""
        mPortrait = intent.getStringExtra("portrait") ?: ""

        nav_tv_title.text = mAka

        // A refresh starts once the header has been pulled half its height.
        chat_refresh_layout.setHeaderTriggerRate(0.5f)
        // The footer shows no arrow and finishes with no delay.
        chat_footer.setDrawableArrowSize(0f)
        chat_footer.setFinishDuration(0)

        // No copy is made: the adapter and the presenter share one list, so every presenter change
        // needs a matching notify call.
        mAdapter = ChatAdapter(this, mPresenter.messageList)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        chat_rv.layoutManager = layoutManager
        chat_rv.adapter = mAdapter

        // A high maxLines with horizontal scrolling off lets long text wrap onto new lines instead
        // of scrolling sideways.
        chat_et_input.maxLines = 100
        chat_et_input.setHorizontallyScrolling(false)
        // Only the Send action sends. Other actions return false so the system still handles them.
        // Blank text such as "   " is neither sent nor cleared.
        chat_et_input.setOnEditorActionListener { view, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEND) {
                return@setOnEditorActionListener false
            }
            val msg = view.text.toString()
            if (msg.isBlank()) {
                return@setOnEditorActionListener false
            }
            mPresenter.sendText(msg, mUserId)
            view.text = ""
            true
        }

        // Touching the message list hides the keyboard, and returning false lets the list still
        // scroll.
        chat_rv.setOnTouchListener { v, _ ->
            SystemUtils.hideInput(v)
            return@setOnTouchListener false
        }

        chat_refresh_layout.setOnRefreshListener {
            mPresenter.getChatMsgList(mUserId)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        mPresenter.getChatMsgList(mUserId)
    }

    /**
     * This also ends the pull spinner, because finishRefresh is called only when new rows arrive.
     */
    override fun notifyInsert(start: Int, count: Int) {
        mAdapter.notifyItemRangeInserted(start, count)
        chat_refresh_layout.finishRefresh()
    }

    override fun scrollToPosition(position: Int) {
        chat_rv.scrollToPosition(position)
    }

    override fun onResume() {
        super.onResume()
        //设置消息接收者
        mPresenter.setMessageReceiver(mUserId)
        //将未读消息标记已读
        mPresenter.setLocalMsgRead(mUserId)
    }

    override fun onPause() {
        super.onPause()
        mPresenter.setMessageReceiver(0L)
    }

    /**
     * Once the presenter reports no more messages, the pull gesture is turned off for the rest of
     * the screen's life.
     */
    override fun noMoreData() {
        chat_refresh_layout.setEnableRefresh(false)
    }
}
