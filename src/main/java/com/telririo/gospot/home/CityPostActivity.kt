/*
 * Shows a paged feed of posts for the city named in the launching intent. A logged-in user can
 * publish to that feed, and any post can be deleted after a confirmation dialog. The activity is
 * the view for CityPostPresenter: it asks the presenter for city info, pages of posts, new posts
 * and deletions, and the presenter answers through the ICityPostView callbacks below.
 * Pull-to-refresh, load-more and deletion all share mPage and mPostList, so a page-0 result
 * replaces the list and any later page appends to it. A local login broadcast refreshes the
 * adapter's user id and redraws every row.
 */
package com.telririo.gospot.home

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.telririo.gospot.R
import com.telririo.gospot.common.activity.NavBaseActivity
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.dto.PostDTO
import com.telririo.gospot.common.util.InputResizeHelper
import com.telririo.gospot.common.util.NavUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.SystemUtils
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.home.adapter.PostAdapter
import com.telririo.gospot.home.presenter.CityPostPresenter
import com.telririo.gospot.home.view.ICityPostView

@SuppressLint("SetTextI18n")
class CityPostActivity : NavBaseActivity(), ICityPostView {

    /**
     * The presenter holds this activity as its view, so its results arrive at addPost,
     * setTitleCount, deletePost, finishLoad and resetPage.
     */
    private val mPresenter = CityPostPresenter(this)

    lateinit var mAdapter: PostAdapter

    /**
     * Handed to PostAdapter below; every change made here is followed by a notify call on
     * mAdapter.
     */
    private val mPostList = arrayListOf<PostDTO>()

    /**
     * Zero-based page index. While it is 0, the next addPost clears the list instead of appending.
     */
    private var mPage = 0
    private var mCity = ""

    private lateinit var mLocalBroadcastManager: LocalBroadcastManager

    private val mLoginReceiver = LoginReceiver()

    // Child views are looked up on every access
    private val nav_tv_title: TextView get() = findViewById(R.id.nav_tv_title)
    private val nav_bt_save: Button get() = findViewById(R.id.nav_bt_save)
    private val city_refresh_layout: SmartRefreshLayout get() = findViewById(R.id.city_refresh_layout)
    private val city_header: ClassicsHeader get() = findViewById(R.id.city_header)
    private val city_rv_post: RecyclerView get() = findViewById(R.id.city_rv_post)
    private val city_footer: ClassicsFooter get() = findViewById(R.id.city_footer)
    private val city_et_input: EditText get() = findViewById(R.id.city_et_input)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_city_post)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        mCity = intent.getStringExtra("city")

        // A city name ending in 市 is shown with 圈 in its place; setTitleCount later appends the
        // post count to this text.
        nav_tv_title.text = mCity.replace("市", "圈")

        nav_bt_save.visibility = View.VISIBLE
        nav_bt_save.text = "全 国"
        nav_bt_save.isActivated = true

        InputResizeHelper.assistActivity(this)

        city_header.setEnableLastTime(false)
        city_refresh_layout.setReboundDuration(300)
        city_header.setFinishDuration(0)
        city_footer.setFinishDuration(0)
        // This is a static field, so the empty finish text applies to every ClassicsHeader in the
        // process, not only city_header.
        ClassicsHeader.REFRESH_HEADER_FINISH = ""

        city_refresh_layout.setOnRefreshListener {
            // Going back to page 0 makes addPost drop the old posts when the fresh first page
            // arrives.
            mPage = 0
            mPresenter.getPostList(mCity, mPage)
        }

        city_refresh_layout.setOnLoadMoreListener {
            getNextPagePost()
        }

        mPresenter.getCityInfo(mCity)
        city_rv_post.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        mAdapter = PostAdapter(this, mPostList)
        city_rv_post.adapter = mAdapter

        city_et_input.setOnEditorActionListener { v, actionId, event ->
            //发送
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // When the user is logged out, the send key shows an error and opens login;
                // returning false leaves the typed text in place.
                if (!SharedPreferencesUtils.isLogin()) {
                    PushToast.INSTANCE.showError("发言之前，请先登录")
                    NavUtils.goLogin(this)
                    return@setOnEditorActionListener false
                }
                val inputContent = city_et_input.text.toString()
                if (inputContent.isBlank()) {
                    return@setOnEditorActionListener false
                }
                mPresenter.post(mCity, inputContent)
                // The field is cleared as soon as the text is handed to the presenter, before any
                // result comes back.
                city_et_input.setText("")
                //收起键盘
                SystemUtils.hideInput(v)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener true
        }

        city_et_input.maxLines = 100;
        //解决虚拟键盘右下角的完成变成换行
        city_et_input.setHorizontallyScrolling(false)
    }


    /**
     * The page is advanced before the request. Both load-more and deletePost use this to fetch the
     * following page.
     */
    private fun getNextPagePost() {
        mPage++
        mPresenter.getPostList(mCity, mPage)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The first page is requested here, after onCreate has set up the views, the adapter and
        // mCity.
        mPresenter.getPostList(mCity, mPage)

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Registered only for the LOGIN action; the matching unregister is in onDestroy.
        mLocalBroadcastManager.registerReceiver(mLoginReceiver, IntentFilter(BroadcastConstants.LOGIN))
    }

    /**
     * Opens another instance of this activity with 全国 as its city, which gives the nationwide feed
     * behind the 全 国 button.
     */
    override fun onSaveClick(view: View) {
        val bundle = Bundle()
        bundle.putString("city", "全国")
        NavUtils.goActivity(this, CityPostActivity::class.java, bundle)
    }

    fun onPostItemClick(view: View) {
        // The clicked view must be a direct child of city_rv_post for its adapter position to
        // index mPostList.
        val position = city_rv_post.getChildAdapterPosition(view)
        val post = mPostList[position]
        post.userId.compareTo(SharedPreferencesUtils.getUserId())
    }

    fun onItemDeleteClick(view: View) {
        AlertDialog.Builder(this)
            .setTitle("删除")
            .setMessage("删除后将无法恢复")
            .setPositiveButton("确定") { _, _ ->
                val position = view.tag as Int
                // When the deletion succeeds, the presenter calls deletePost with this same
                // position.
                mPresenter.deletePost(mPostList[position].id, position)
            }
            .setNegativeButton("取消") { _, _ -> }
            .create()
            .show()
    }

    override fun setTitleCount(count: Int) {
        // Appends to the current title text. For example, a title of X圈 with count 12 becomes
        // X圈(12).
        nav_tv_title.text = nav_tv_title.text.toString() + '(' + count.toString() + ')'
    }

    override fun addPost(posts: List<PostDTO>) {
        if (mPage == 0) {
            mPostList.clear()
        }
        mPostList += posts
        mAdapter.notifyDataSetChanged()

        city_refresh_layout.finishRefresh()

        // A page with fewer than 10 posts is taken as the last one. For example, 7 posts turn
        // load-more off with the no-more-data footer.
        if (posts.size < 10) {
            city_refresh_layout.finishLoadMoreWithNoMoreData()
        } else {
            city_refresh_layout.finishLoadMore()
        }
    }

    override fun finishLoad() {
        // A failed page ends the refresh or load-more indicator and keeps the shown posts.
        city_refresh_layout.finishRefresh()
        city_refresh_layout.finishLoadMore()
    }

    override fun resetPage() {
        // Lets the presenter rewind paging, so the next result is treated as a fresh first page.
        mPage = 0
    }

    override fun deletePost(position: Int) {
        mPostList.removeAt(position)
        mAdapter.notifyItemRemoved(position)
        // After a removal leaves fewer than 10 posts, the next page is fetched and appended to
        // refill the list.
        if (mPostList.size < 10) getNextPagePost()
    }

    override fun onDestroy() {
        super.onDestroy()
        mLocalBroadcastManager.unregisterReceiver(mLoginReceiver)
    }

    inner class LoginReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Reads the newly logged-in user id, then redraws every row with it.
            mAdapter.mUserId = SharedPreferencesUtils.getUserId()
            mAdapter.notifyDataSetChanged()
        }
    }
}
