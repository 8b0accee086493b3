/*
 * Shows one call-up event as a screen: the theme as the title, a paged list of posts, an input box
 * for posting and a go button for signing up. User actions are passed to CallUpPostPresenter,
 * which calls back through the ICallUpPostView methods to update the title count, the go icon and
 * the adapter. The adapter is given the list from mPresenter.getPostList(), and the callbacks here
 * only notify it of changes and never edit that list. A local login broadcast is registered in
 * onCreate and unregistered in onDestroy; it reloads the event info and redraws the posts for the
 * new user.
 */
package com.telririo.gospot.callup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.telririo.gospot.R
import com.telririo.gospot.callup.presenter.CallUpPostPresenter
import com.telririo.gospot.callup.view.ICallUpPostView
import com.telririo.gospot.common.activity.NavBaseActivity
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.util.InputResizeHelper
import com.telririo.gospot.common.util.NavUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.SystemUtils
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.home.adapter.PostAdapter

class CallUpPostActivity: NavBaseActivity(), ICallUpPostView {
    private var mId: Long = 0
    /**
     * Zero-based page index: a pull refresh sets it back to 0 and each load-more adds 1.
     */
    private var mPage: Int = 0
    private var mTheme: String = ""
    /**
     * Built during field initialization with this activity as its view, before onCreate runs.
     */
    private var mPresenter: CallUpPostPresenter = CallUpPostPresenter(this)
    lateinit var mAdapter: PostAdapter
    private val mLoginReceiver = LoginReceiver()
    private lateinit var mLocalBroadcastManager: LocalBroadcastManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_up_post)
        InputResizeHelper.assistActivity(this)
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter(BroadcastConstants.LOGIN)
        mLocalBroadcastManager.registerReceiver(mLoginReceiver, intentFilter)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Falls back to 0 when the intent has no id extra.
        mId = intent.getLongExtra("id", 0)
        // The theme extra is required here, because the !! throws when it is absent.
        mTheme = intent.getStringExtra("theme")!!
        findViewById<TextView>(R.id.nav_tv_title).text = mTheme
        // Fetches the event info, whose callbacks set the title count and the go icon.
        mPresenter.getCallUpInfo(mId)
        mAdapter = PostAdapter(this, mPresenter.getPostList())
        // 初始化RecyclerView
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val callUpRv = findViewById<RecyclerView>(R.id.callUp_rv_post)
        callUpRv.layoutManager = layoutManager
        callUpRv.adapter = mAdapter
        // Loads page 0 once the adapter is attached to the RecyclerView.
        mPresenter.getPostList(mId, mPage)
        // 键盘发送事件监听
        findViewById<EditText>(R.id.callUp_et_input).setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // Sending needs a logged-in user; otherwise an error toast is shown and the login
                // screen opens.
                if (!SharedPreferencesUtils.isLogin()) {
                    PushToast.INSTANCE.showError("发言之前，请先登录")
                    NavUtils.goLogin(this)
                    // Returning false leaves the send action unconsumed and keeps the typed text.
                    return@setOnEditorActionListener false
                }
                val input = findViewById<EditText>(R.id.callUp_et_input).text.toString()
                // Whitespace-only input is not posted, and the event is left unconsumed.
                if (input.isBlank()) {
                    return@setOnEditorActionListener false
                }
                mPresenter.post(mId, input)
                // The box is cleared only after the post call has been made, so the text goes to
                // the presenter first.
                findViewById<EditText>(R.id.callUp_et_input).setText("")
                SystemUtils.hideInput(view) // 隐藏软键盘
            }
            // Every other action id, and each completed send, returns true and consumes the event.
            return@setOnEditorActionListener true
        }
        // 输入框
        findViewById<EditText>(R.id.callUp_et_input).maxLines = 100
        // Together with maxLines 100, long text wraps onto new lines instead of scrolling
        // sideways.
        findViewById<EditText>(R.id.callUp_et_input).setHorizontallyScrolling(false)
        // 刷新控件
        findViewById<SmartRefreshLayout>(R.id.callUp_refresh_layout)
            .setOnRefreshListener {
                // A refresh always restarts at page 0.
                mPage = 0
                mPresenter.getPostList(mId, mPage)
            }
        findViewById<SmartRefreshLayout>(R.id.callUp_refresh_layout)
            .setOnLoadMoreListener {
                getNextPagePost()
            }
        findViewById<ClassicsHeader>(R.id.callUp_header).setEnableLastTime(false)
        findViewById<ClassicsHeader>(R.id.callUp_header).setFinishDuration(0)
        findViewById<ClassicsFooter>(R.id.callUp_footer).setFinishDuration(0)
    }

    private fun getNextPagePost() {
        mPage += 1
        mPresenter.getPostList(mId, mPage)
    }

    override fun setSignUpCount(count: Int) {
        findViewById<TextView>(R.id.nav_tv_title).text = mTheme + "(" + count + ")"
    }

    override fun setGoState(go: Boolean) {
        if (go) findViewById<ImageButton>(R.id.callUp_ib_go).setImageResource(R.mipmap.call_up_go_selected)
        else findViewById<ImageButton>(R.id.callUp_ib_go).setImageResource(R.mipmap.call_up_go)
    }

    /**
     * Ends both refresh and load-more states. For example, more = false marks the list as having
     * no more data, so further pulls stop asking for pages.
     */
    override fun reloadData(more: Boolean) {
        mAdapter.notifyDataSetChanged()
        findViewById<SmartRefreshLayout>(R.id.callUp_refresh_layout).finishRefresh()
        if(!more)
            findViewById<SmartRefreshLayout>(R.id.callUp_refresh_layout).finishLoadMoreWithNoMoreData()
        else
            findViewById<SmartRefreshLayout>(R.id.callUp_refresh_layout).finishLoadMore()
    }

    /**
     * The index is a position in the presenter's post list, and only the change at that position
     * is announced.
     */
    override fun notifyInsertAt(index: Int) {
        mAdapter.notifyItemInserted(index)
    }

    override fun notifyDeleteAt(index: Int) {
        mAdapter.notifyItemRemoved(index)
    }

    fun onItemDeleteClick(view: View) {
        // On confirm, view.tag is cast to Int, so the clicked item view must carry an Int tag.
        AlertDialog.Builder(this)
            .setTitle("删除")
            .setMessage("删除后将无法恢复")
            .setPositiveButton("确定") { _, _ ->
                mPresenter.deletePost(view.tag as Int)
            }
            .setNegativeButton("取消") { _, _ -> }
            .create().show()
    }

    fun onPostItemClick(view: View) {
    }

    fun onGoClick(view: View) {
        // Signing up has the same login check as posting.
        if (!SharedPreferencesUtils.isLogin()) {
            PushToast.INSTANCE.showError("报名之前，请先登录")
            NavUtils.goLogin(this)
            return
        }
        mPresenter.signUp(mId)
    }

    override fun onDestroy() {
        super.onDestroy()
        mLocalBroadcastManager.unregisterReceiver(mLoginReceiver)
    }

    inner class LoginReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // After a login, the event info is fetched again so the go state and count match the
            // new user.
            mPresenter.getCallUpInfo(mId)
            // The adapter's user id is updated before the full redraw so the items reflect the
            // logged-in user.
            mAdapter.mUserId = SharedPreferencesUtils.getUserId()
            mAdapter.notifyDataSetChanged()
        }
    }

}
