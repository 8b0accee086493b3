/*
 * Runs a draggable bottom sheet on the home screen, made of a wheel of items, a three-line text
 * panel with buttons, and a small progress table. Callers open it with show or push, giving a
 * WheelType and data. show builds the wheel items for that type, fills the texts and starts
 * BottomPresenter requests, whose results return through the IBottomView overrides such as
 * setLocationInfo, setCallUpStat and addWheelItem. Picking a wheel item redraws the panel through
 * setSelectedItemInfo. Dragging and closing animate the bottom margin with a Scroller. push keeps
 * earlier wheels on a stack that close(false) pops.
 */
package com.telririo.gospot.home.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Scroller
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.orhanobut.logger.Logger
import com.telririo.gospot.App
import com.telririo.gospot.R
import com.telririo.gospot.account.LoginActivity
import com.telririo.gospot.chat.ChatActivity
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.common.dto.callup.NearbyActivityDTO
import com.telririo.gospot.common.dto.city.CityAmbienDTO
import com.telririo.gospot.common.dto.city.CityDataDTO
import com.telririo.gospot.common.dto.user.UserBadgeDTO
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.NavUtils
import com.telririo.gospot.common.util.PopupWindowUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.TypeUtils
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.home.HomeActivity
import com.telririo.gospot.home.adapter.ProgressAdapter
import com.telririo.gospot.home.adapter.WheelAdapter
import com.telririo.gospot.home.adapter.WheelData
import com.telririo.gospot.home.adapter.WheelItemType
import com.telririo.gospot.home.model.BottomModel
import com.telririo.gospot.home.presenter.BottomPresenter
import com.telririo.gospot.home.view.wheelView.WheelView
import com.telririo.gospot.interest.InterestDetailActivity

/**
 * Position lives only in the FrameLayout bottomMargin: 0 is fully open, mOriginMarginBottom is the
 * half-open rest position, and -height is hidden, where onCloseFinish runs. Every move casts
 * layoutParams to FrameLayout.LayoutParams, so the parent must be a FrameLayout.
 */
class BottomView : RelativeLayout, IBottomView {

    /**
     * Gets this view as its IBottomView in both constructor bodies, so its asynchronous results
     * come back through the override methods below.
     */
    val presenter = BottomPresenter()

    private lateinit var mLocalBroadcastManager: LocalBroadcastManager
    /**
     * mLastMotionX and mLastMotionY hold the raw ACTION_DOWN point, which onInterceptTouchEvent
     * uses only to decide whether a gesture is a vertical drag.
     */
    private var mLastMotionY = 0f
    private var mLastMotionX = 0f
    /**
     * Set by initView and used to show toasts, read the current location and anchor the popup
     * window; using it before initView throws.
     */
    lateinit var mHomeActivity: HomeActivity
    /**
     * Raw Y of the first ACTION_MOVE handled by onTouchEvent. 0f means no drag is in progress, and
     * it is set back to 0f on ACTION_UP or ACTION_CANCEL.
     */
    private var mStartMotionY = 0f
    /**
     * The kind of wheel now shown. The receiver acts only on MINE and setBadgeInfo branches on
     * USER and MINE. The listener callbacks pass it with !!, so show must set it before any drag
     * or close.
     */
    var mWheelType: WheelType? = null
    /**
     * Backs the table of label, progress and count rows under the texts. Its items list is changed
     * directly, and each change is followed by a matching notify call.
     */
    private val mAdapter = ProgressAdapter(ArrayList())

    /**
     * The half-open rest margin: halfOpen scrolls back to it, and onCloseFinish restores it after
     * hiding.
     */
    private var mOriginMarginBottom = resources.getDimension(R.dimen.wheel_margin_bottom).toInt()
    /**
     * Live bottom margin, written at the end of each drag and on every scroller frame. Each
     * animated scroll starts from it.
     */
    private var mCurrentMarginBottom = resources.getDimension(R.dimen.wheel_margin_bottom).toInt()

    /**
     * Animates only the bottom margin: computeScroll applies its Y value as a margin, never as a
     * scroll offset.
     */
    private val mScroller = Scroller(App.instance(), DecelerateInterpolator())
    /**
     * One tracker for the view's whole life, cleared after each gesture and recycled on detach.
     */
    private val mVelocityTracker: VelocityTracker = VelocityTracker.obtain()
    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Built once and reused as the gender icon each time the middle text is rebuilt.
     */
    private val mBoySpan = ImageSpan(context, R.mipmap.wheel_gender_boy)
    private val mGirlSpan = ImageSpan(context, R.mipmap.wheel_gender_girl)

    /**
     * Time of the last show in milliseconds. It becomes -1 once close starts hiding the sheet;
     * isShow and getShowTime read it.
     */
    private var mShowTime: Long = -1L

    private val mUserInfoChangeReceiver = UserDataChangeReceiver()
    /**
     * Stack of earlier wheels saved by push. close(false) restores the last entry, and any other
     * close empties the stack.
     */
    private val mHistoryList = ArrayList<WheelHistoryItem>()

    // Child views are looked up on every access
    private val bottom_recyclerView: RecyclerView get() = findViewById(R.id.bottom_recyclerView)
    private val bottomView_middle_btn_container: RelativeLayout get() = findViewById(R.id.bottomView_middle_btn_container)
    private val bottomView_top_btn_container: RelativeLayout get() = findViewById(R.id.bottomView_top_btn_container)
    private val bottomView_bt_back: Button get() = findViewById(R.id.bottomView_bt_back)
    private val bottomView_middle_btn: Button get() = findViewById(R.id.bottomView_middle_btn)
    private val bottomView_top_btn: Button get() = findViewById(R.id.bottomView_top_btn)
    private val bottomView_top_tv: TextView get() = findViewById(R.id.bottomView_top_tv)
    private val bottomView_middle_tv: TextView get() = findViewById(R.id.bottomView_middle_tv)
    private val bottomView_bottom_tv: TextView get() = findViewById(R.id.bottomView_bottom_tv)
    private val wheelView: WheelView get() = findViewById(R.id.wheelView)
    private val wheel_arrow: ImageButton get() = findViewById(R.id.wheel_arrow)

    /**
     * Tells the host where the sheet sits. onOpenMiddle and onOpenHigh carry the wheel type and a
     * height in pixels. onClose comes after the hide animation reaches -height.
     */
    interface BottomViewListener {
        fun onOpenMiddle(wheelType: WheelType, height: Int)
        fun onOpenHigh(wheelType: WheelType, height: Int)
        fun onClose(wheelType: WheelType)
    }

    constructor(context: Context) : super(context) {
        presenter.view = this
    }

    /**
     * Passes a zero default style to the three-argument constructor, which wires the presenter.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        presenter.view = this
    }

    /**
     * Must be set before show, halfOpen, adjustPosition or a finished close, since all of them
     * call it.
     */
    lateinit var listener: BottomViewListener

    /**
     * Must run once before the sheet is shown. It wires the table, both button containers, the
     * wheel listeners, the back button and the broadcast receiver, and the later methods rely on
     * all of them.
     */
    fun initView(activity: HomeActivity) {
        mHomeActivity = activity
        // Vertical scrolling is off, so the table never scrolls by itself and a drag moves the
        // whole sheet instead.
        val linearLayoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        bottom_recyclerView.layoutManager = linearLayoutManager
        bottom_recyclerView.setHasFixedSize(true)
        bottom_recyclerView.adapter = mAdapter

        bottomView_middle_btn_container.setOnClickListener { onMiddleBtnClick(it) }
        bottomView_top_btn_container.setOnClickListener { onTopBtnClick(it) }

        initWheel()

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context)
        // One receiver is registered under three filters. onReceive tells them apart by the intent
        // action, and onDetachedFromWindow unregisters it from all three in one call.
        mLocalBroadcastManager.registerReceiver(mUserInfoChangeReceiver, IntentFilter(BroadcastConstants.PORTRAIT_CHANGE))
        mLocalBroadcastManager.registerReceiver(mUserInfoChangeReceiver, IntentFilter(BroadcastConstants.USER_INFO_CHANGE))
        mLocalBroadcastManager.registerReceiver(mUserInfoChangeReceiver, IntentFilter(BroadcastConstants.INTEREST_CHANGE))

        // Passes false so the history is kept: while history remains, close brings back the
        // previous wheel instead of hiding the sheet.
        bottomView_bt_back.setOnClickListener { close(false) }
    }

    private fun initWheel() {
        // A selection change redraws the text panel through setSelectedItemInfo. Callers may also
        // call that method with null to redraw the current item.
        wheelView.onItemClickListener = InitWheelItemClickListener(this)
        wheelView.onWheelItemSelectListener = object : WheelView.OnWheelItemSelectListener {
            override fun onWheelItemSelected(view: WheelView, position: Int, data: WheelData) {
                setSelectedItemInfo(data)
            }
        }
    }

    /**
     * Opens the chat screen for the footprint's owner, passing the user id, aka and portrait as
     * extras.
     */
    fun goChat(ft: FootprintDTO) {
        val data = Bundle()
        data.putLong("userId", ft.userId)
        data.putString("aka", ft.aka)
        data.putString("portrait", ft.portrait)
        NavUtils.goActivity(context, ChatActivity::class.java, data)
    }

    /**
     * A null argument falls back to the wheel's current selection. Item types keep their payload
     * in different places: USER, LAUNCH_CALLUP, TRACE, CALL_UP_CHAT and CALL_UP_OWNER read the
     * wheel-wide mData passed to wheelView.show. INTEREST, BADGE, FOOTPRINT and CALL_UP read the
     * item's own data.
     */
    fun setSelectedItemInfo(item: WheelData?) {
        val data = item ?: wheelView.getSelectedItem()
        // AMBIENT skips reset, so the city table already filled by setRecommendInfo stays on
        // screen.
        if (data.type != WheelItemType.AMBIENT) {
            reset()
        }
        when {
            data.type == WheelItemType.USER -> {
                val footprint = wheelView.mData as FootprintDTO
                setUserInfo(footprint)
            }
            data.type == WheelItemType.INTEREST -> {
                setInterest(data.data as UserInterestDTO)
            }
            data.type == WheelItemType.BADGE -> {
                setBadgeInfo(data.data as UserBadgeDTO)
            }
            data.type == WheelItemType.LAUNCH_CALLUP -> {
                val list = wheelView.mData as List<LatLng>
                setLaunchCallUpInfo(list)
            }
            data.type == WheelItemType.FOOTPRINT -> {
                setFootprintInfo(data.data as FootprintDTO)
            }
            data.type == WheelItemType.ADD_INTEREST -> {
                bottomView_top_tv.visibility = View.VISIBLE
                bottomView_top_tv.text = "添加后可查看兴趣详情"
            }
            data.type == WheelItemType.TRACE -> {
                val latLng = wheelView.mData as LatLng
                setTraceInfo(latLng)
            }
            data.type === WheelItemType.CALL_UP_CHAT -> {
                val dto = wheelView.mData as NearbyActivityDTO
                setCallUpChatInfo(dto)
            }
            data.type === WheelItemType.CALL_UP_OWNER -> {
                val dto = wheelView.mData as NearbyActivityDTO
                setCallUpOwnerInfo(dto)

            }
            data.type === WheelItemType.AMBIENT -> {
                // Needs the city data loaded through presenter.getCityData; before that the !!
                // throws.
                setRecommendInfo(presenter.mCity, presenter.mCityData!!)
            }
            data.type === WheelItemType.CALL_UP -> {
                setCallUpChatInfo(data.data as NearbyActivityDTO)
            }
            else -> {

            }
        }
    }

    /**
     * Shows the organiser's name and profile line, then requests their appeal data.
     */
    private fun setCallUpOwnerInfo(data: NearbyActivityDTO) {
        setAKA(data.aka)
        setUserMiddleTextView(data.city, data.age, data.gender)
        presenter.getAppealData(data.userId)
    }

    /**
     * On success the toast is followed by a refresh of nearby data and a call-up wheel at the
     * returned position, which must then be non-null.
     */
    fun uploadFootprint() {
        presenter.uploadFootprint { success, msg, latLng ->
            if (success) {
                mHomeActivity.showToast(msg, PushToast.TYPE_INFO)
                mHomeActivity.getNearData()
                mHomeActivity.showCallUpWheel(latLng!!)
            } else {
                mHomeActivity.showToast(msg, PushToast.TYPE_ERROR)
            }
        }
    }

    /**
     * The interest is stored as the middle container's tag, so onMiddleBtnClick can open its
     * detail screen.
     */
    private fun setInterest(data: UserInterestDTO) {
        bottomView_top_tv.visibility = View.VISIBLE
        bottomView_top_tv.text = TypeUtils.getLine(data.typeId, data.role)
        bottomView_middle_btn_container.visibility = View.VISIBLE
        bottomView_middle_btn.text = "兴趣详情"
        bottomView_middle_btn_container.tag = data
    }

    /**
     * For MINE, a positive rank shows the activator rank as text and hides the button. A rank of
     * zero or less shows the activation button instead, and its click goes to
     * presenter.activateBadge.
     */
    override fun setBadgeInfo(data: UserBadgeDTO) {
        bottomView_top_tv.visibility = View.VISIBLE
        bottomView_top_tv.text = "参与内测的限量徽章"
        if (mWheelType == WheelType.USER) {
            bottomView_top_tv.visibility = View.VISIBLE
            bottomView_top_tv.text = "参与内测的限量徽章"
        } else if (mWheelType == WheelType.MINE) {
            if (data.rank > 0) {
                bottomView_middle_btn_container.visibility = View.GONE
                bottomView_middle_tv.visibility = View.VISIBLE
                bottomView_middle_tv.text = "NO.${data.rank} 激活者"
            } else {
                bottomView_middle_btn_container.visibility = View.VISIBLE
                bottomView_middle_btn.text = "激活徽章"
            }
            bottomView_bottom_tv.visibility = View.VISIBLE
            bottomView_bottom_tv.text = "此徽章在后续版本可兑换会员特权"
        }
    }

    /**
     * Claims the gesture once it moves past the touch slop and more vertically than horizontally,
     * measured from ACTION_DOWN, so taps and horizontal swipes stay with the children. Raw screen
     * coordinates are used because the view itself moves while being dragged.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return false
        val ex = ev.rawX
        val ey = ev.rawY
        var shouldIntercept = false
        // Fed every event that goes to children; once the sheet claims the gesture, onTouchEvent
        // feeds the rest, so the velocity covers the whole gesture.
        mVelocityTracker.addMovement(ev)
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                mLastMotionX = ex
                mLastMotionY = ey
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ey - mLastMotionY
                val dx = ex - mLastMotionX
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                    shouldIntercept = true
                }
            }
        }
        return shouldIntercept
    }

    /**
     * Handles the drag once the gesture is intercepted or no child takes it, and always returns
     * true to keep receiving the rest of the stream.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        mVelocityTracker.addMovement(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A touch during an animation stops the scroller where it is, so the drag starts
                // from the current margin.
                mScroller.forceFinished(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // The start point comes from the first move, not from ACTION_DOWN, because the
                // down event of an intercepted drag never reaches this method.
                if (mStartMotionY == 0f) {
                    mStartMotionY = event.rawY
                }
                // Dragging up gives a positive dy, which raises the margin. Example: with the
                // margin at -200, a 150 px drag up gives -50. A 300 px drag up would give 100,
                // which is clamped to 0, the fully open position.
                val dy = mStartMotionY - event.rawY
                val p = layoutParams as FrameLayout.LayoutParams
                var margin = mCurrentMarginBottom + dy
                if (margin > 0) {
                    margin = 0f
                }
                p.bottomMargin = margin.toInt()
                layoutParams = p
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mStartMotionY = 0f
                val p = layoutParams as FrameLayout.LayoutParams
                // The final margin becomes the start point for adjustPosition's animation.
                // Clearing the tracker keeps this gesture's velocity out of the next one.
                mCurrentMarginBottom = p.bottomMargin
                adjustPosition()
                mVelocityTracker.clear()
            }
        }
        return true
    }

    /**
     * Resets the panel and animates to half-open before filling it. When items is given, as on the
     * restore path from close, adapter must be non-null and wheelType replaces type as mWheelType.
     * The method then returns before the type dispatch and the final onOpenMiddle call.
     */
    fun show(type: WheelType, data: Any?, items: List<WheelData>? = null, selected: Int = 0, adapter: WheelAdapter? = null, wheelType: WheelType? = null) {
        visibility = View.VISIBLE
        mShowTime = System.currentTimeMillis()
        mWheelType = type
        reset()
        halfOpen()
        // The back button appears only while there is an earlier wheel to return to.
        if (mHistoryList.isNotEmpty()) {
            bottomView_bt_back.visibility = View.VISIBLE
        } else {
            bottomView_bt_back.visibility = View.GONE
        }
        if (items != null) {
            mWheelType = wheelType
            wheelView.show(adapter!!, data)
            wheelView.setSelected(selected)
            return
        }
        when (type) {
            WheelType.RECOMMEND -> showRecommendWheel(data)
            WheelType.USER -> showUserInfoWheel(data)
            WheelType.LAUNCH_CALLUP -> showLaunchCallUpWheel(data as List<LatLng>)
            WheelType.TRACE -> showTraceWheel(data as LatLng)
            WheelType.MINE -> showMyWheel()
            WheelType.CALL_UP_OWNER, WheelType.CALL_UP -> {
                data as NearbyActivityDTO
                showCallUpWheel(data)
            }
            else -> {
            }
        }
        // Reports the half-open height as the rest margin plus the wheel height dimension.
        // halfOpen may already have reported once for this opening, using the measured view
        // height.
        listener.onOpenMiddle(mWheelType!!, mOriginMarginBottom + resources.getDimension(R.dimen.wheel_height).toInt())
    }

    /**
     * One saved wheel: its type, the adapter with its items, the raw selected position and the
     * wheel-wide data. show can rebuild the wheel from these without new requests.
     */
    data class WheelHistoryItem(
            val wheelType: WheelType,
            val items: List<WheelData>,
            val adapter: WheelAdapter,
            val selected: Int,
            val data: Any?
    )

    /**
     * Needs a wheel already shown, since the adapter and mWheelType are read with !!. The current
     * wheel is saved before the new one replaces it.
     */
    fun push(type: WheelType, data: Any?) {
        val list = wheelView.adapter!!.items
        val adapter = wheelView.adapter!!
        val selected = wheelView.rawSelectedPosition
        val wheelData = wheelView.mData
        mHistoryList.add(WheelHistoryItem(mWheelType!!, list, adapter, selected, wheelData))
        show(type, data)
    }

    /**
     * Builds two items: the call-up itself and its organiser. The organiser item carries a
     * FootprintDTO copied from the call-up fields, while the call-up stays the wheel-wide data.
     */
    private fun showCallUpWheel(data: NearbyActivityDTO) {
        val list = ArrayList<WheelData>()
        list.add(WheelData(WheelItemType.CALL_UP_CHAT, R.mipmap.wheel_chat, R.mipmap.wheel_chat_selected, null, null, "街头召集"))
        val dto = FootprintDTO()
        dto.userId = data.userId
        dto.aka = data.aka
        dto.portrait = data.portrait
        dto.age = data.age
        dto.gender = data.gender
        list.add(WheelData(WheelItemType.CALL_UP_OWNER, R.mipmap.wheel_head_defaut, null, data.portrait, null, "发起人", dto))
        val wheelAdapter = WheelAdapter(context, list)
        wheelView.show(wheelAdapter, data)
        setCallUpChatInfo(data)
    }

    /**
     * The date and times come from the call-up's open and end times. The stats request at the end
     * fills the top text and the table through setCallUpStat.
     */
    private fun setCallUpChatInfo(data: NearbyActivityDTO) {
        bottomView_middle_tv.visibility = View.VISIBLE
        val date = DateUtils.getDateDetail(data.openTime)!!
        val startTime = DateUtils.format(data.openTime, "HH:mm")!!
        val endTime = DateUtils.format(data.endTime, "HH:mm")
        bottomView_middle_tv.text = "$date · $startTime - $endTime · 集合"
        bottomView_bottom_tv.visibility = View.VISIBLE
        val distance = AMapUtils.calculateLineDistance(mHomeActivity.getMyLocation(), LatLng(data.latitude, data.longitude))
        // Below 1000 meters the distance is shown in meters, above that in whole kilometres; for
        // example, 2750 m shows as 2 km.
        if (distance < 1000) {
            bottomView_bottom_tv.text = "距你${distance.toInt()}米 · ${data.address}"
        } else {
            bottomView_bottom_tv.text = "距你${(distance / 1000).toInt()}公里 · ${data.address}"
        }
        presenter.getCallUpStat(data.id)
    }

    /**
     * The bottom text holds a placeholder until setLocationInfo replaces it. The nearby call-up
     * request runs alongside the location lookup started in setTraceInfo.
     */
    private fun showTraceWheel(latLng: LatLng) {
        val list = ArrayList<WheelData>()
        list.add(WheelData(WheelItemType.TRACE, R.mipmap.wheel_trace, R.mipmap.wheel_trace_selected, null, null, "寻找圈子"))
        val adapter = WheelAdapter(context, list)
        wheelView.show(adapter, latLng)
        setTraceInfo(latLng)
        bottomView_bottom_tv.visibility = View.VISIBLE
        bottomView_bottom_tv.text = "获取位置信息中..."
        presenter.getNearByCallUp(latLng.latitude, latLng.longitude)
    }

    private fun setTraceInfo(latLng: LatLng) {
        bottomView_top_btn_container.visibility = View.VISIBLE
        val config = SharedPreferencesUtils.getUserConfig()
        // A negative footprintRole counts as no tag set, so the button prompts the user to set
        // one.
        if (config != null && config.footprintRole >= 0) {
            bottomView_top_btn.text = "#${TypeUtils.getLine(config.footprintType, config.footprintRole)}#"
        } else {
            bottomView_top_btn.text = "设置标签"
        }

        bottomView_middle_tv.visibility = View.VISIBLE
        if (!SharedPreferencesUtils.isLogin()) {
            bottomView_middle_tv.text = "登陆后可在这里留下足迹"
        } else {
            bottomView_middle_tv.text = "留下足迹寻找附近的圈子"
        }
        // Position 0 tells setLocationInfo to store the resolved location on the wheel's first
        // item.
        presenter.getLocationData(latLng, null, 0)
    }

    private fun showLaunchCallUpWheel(list: List<LatLng>) {
        val wheelItems = ArrayList<WheelData>()
        wheelItems.add(WheelData(WheelItemType.LAUNCH_CALLUP, R.mipmap.wheel_callup, R.mipmap.wheel_callup_selected, null, null, "发起召集"))
        val adapter = WheelAdapter(context, wheelItems)
        wheelView.show(adapter, list)
        setLaunchCallUpInfo(list)
        // Passes longitude first and latitude second.
        presenter.getNearbyStudioAndFootprint(list[0].longitude, list[0].latitude)
    }

    /**
     * When item 0 has no stored location, list needs at least two points for the request. A
     * location that setLocationInfo stored on item 0 is reused on later selections instead of
     * being requested again.
     */
    private fun setLaunchCallUpInfo(list: List<LatLng>) {
        bottomView_top_tv.visibility = View.VISIBLE
        bottomView_top_tv.text = "我要发起召集"
        bottomView_middle_tv.visibility = View.VISIBLE
        bottomView_bottom_tv.visibility = View.VISIBLE
        bottomView_bottom_tv.text = context.getString(R.string.callUp_locating_tips)
        if (SharedPreferencesUtils.isLogin()) {
            bottomView_middle_tv.text = "找到附近想要一起玩的人"
        } else {
            bottomView_middle_tv.text = "登陆后可发起街头召集"
        }
        val selectedData: WheelData = wheelView.adapter!!.getItem(0)
        if (selectedData.data != null) {
            setLocationInfo(true, selectedData.data as BottomModel.LocationInfo, 0)
        } else {
            presenter.getLocationData(list[0], list[1], 0)
        }
    }

    /**
     * Needs stored user info and a non-null gender, or !! throws. aka is copied only when present,
     * and age only when a birthday is stored. The presenter builds the item list from the DTO.
     */
    private fun showMyWheel() {
        val user = SharedPreferencesUtils.getUserInfo()!!
        val dto = FootprintDTO()
        dto.userId = user.id
        if (user.aka != null) {
            dto.aka = user.aka!!
        }
        dto.signature = user.signature
        dto.portrait = user.portrait
        dto.city = user.city
        dto.gender = user.gender!!
        if (user.birthday != null) {
            dto.age = DateUtils.getAgeFromBirthTime(user.birthday!!)
        }
        val list = presenter.getMyWheelData(dto)
        val adapter = WheelAdapter(context, list)
        wheelView.show(adapter, dto)
        setUserInfo(dto)
    }

    /**
     * data must be a CityAmbienDTO. Two requests follow: one for recommended call-ups near its
     * coordinates, and one for the city data that reaches setRecommendInfo.
     */
    private fun showRecommendWheel(data: Any?) {
        val list = ArrayList<WheelData>()
        list.add(WheelData(WheelItemType.AMBIENT, R.mipmap.wheel_chat, R.mipmap.wheel_chat_selected, null, "", "街头氛围"))
        val adapter = WheelAdapter(context, list)
        wheelView.show(adapter, data)
        val cityData = data as CityAmbienDTO
        presenter.getRecommendCallUp(cityData.lat, cityData.lng)
        presenter.getCityData(cityData.city)
    }

    /**
     * Starts with one card item whose label depends on whether gender is 1. The interests and
     * badges requested next are appended by addUserWheelData.
     */
    private fun showUserInfoWheel(data: Any?) {
        data as FootprintDTO
        val list = ArrayList<WheelData>()
        list.add(WheelData(WheelItemType.USER, R.mipmap.wheel_head_defaut, null, data.portrait, "", if (data.gender == 1) "他的名片" else "她的名片"))
        val adapter = WheelAdapter(context, list)
        wheelView.show(adapter, data)
        setUserInfo(data)
        presenter.getUserWheelData(data.userId, data.gender)
    }

    /**
     * The bottom line appears only for other users. It joins the pronoun returned by
     * setUserMiddleTextView, the user's line and the address.
     */
    private fun setUserInfo(data: FootprintDTO) {
        setAKA(data.aka)
        val gender = setUserMiddleTextView(data.city, data.age, data.gender)
        if (data.userId != SharedPreferencesUtils.getUserId()) {
            bottomView_bottom_tv.text = "$gender${data.line} · ${data.address}"
            bottomView_bottom_tv.visibility = View.VISIBLE
        }
        presenter.getAppealData(data.userId)
    }

    private fun setAKA(aka: String?) {
        bottomView_top_tv.visibility = View.VISIBLE
        val akaSpan = SpannableString("AKA $aka")
        // Indexes 0 to 3 bold just the AKA prefix.
        akaSpan.setSpan(StyleSpan(Typeface.BOLD), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        bottomView_top_tv.text = akaSpan
    }

    /**
     * A null or blank city falls back to a default, and a negative age shows an unknown-age text.
     * The word gender in the template is a placeholder covered by the icon span: with a
     * two-character city it runs from index 5 to 11, after the three-character separator.
     */
    private fun setUserMiddleTextView(city: String?, age: Int, gender: Int): String {
        var country = city
        if (country == null || country.isBlank()) {
            country = "中国"
        }
        var ageText = "$age 岁"
        if (age < 0) {
            ageText = "~岁"
        }
        val content = "$country · gender · $ageText"
        val genderSpan = SpannableString(content)
        val pronoun: String
        if (gender == 1) {
            pronoun = "他"
            genderSpan.setSpan(mBoySpan, country.length + 3, country.length + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            pronoun = "她"
            genderSpan.setSpan(mGirlSpan, country.length + 3, country.length + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        bottomView_middle_tv.visibility = View.VISIBLE
        bottomView_middle_tv.text = genderSpan
        return pronoun
    }

    /**
     * Removal and insertion are notified separately, so the list animates the swap.
     */
    override fun setListData(data: ArrayList<ProgressAdapter.ProgressData>) {
        val size = mAdapter.itemCount
        mAdapter.items.clear()
        mAdapter.notifyItemRangeRemoved(0, size)
        mAdapter.items.addAll(data)
        mAdapter.notifyItemRangeInserted(0, data.size)
    }

    override fun setRecommendInfo(city: String, data: CityDataDTO) {
        // detail window
        bottomView_top_tv.visibility = View.INVISIBLE
        bottomView_top_btn_container.visibility = View.VISIBLE
        bottomView_top_btn.text = city.replace("市", "")
        bottomView_middle_tv.text = "超过${data.exceeding}%城市"
        bottomView_middle_tv.visibility = View.VISIBLE
        bottomView_bottom_tv.visibility = View.VISIBLE
        // A grow of 1 or -1 replaces the dash at index 6, which follows four characters and two
        // spaces, with the increase or decrease icon. Any other value leaves the plain dash.
        when (data.grow) {
            1 -> {
                val span = ImageSpan(context, R.mipmap.bottom_icon_increase)
                val spanBuilder = SpannableString("相比上月  -")
                spanBuilder.setSpan(span, 6, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                bottomView_bottom_tv.text = spanBuilder
            }
            -1 -> {
                val span = ImageSpan(context, R.mipmap.bottom_icon_reduce)
                val spanBuilder = SpannableString("相比上月  -")
                spanBuilder.setSpan(span, 6, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                bottomView_bottom_tv.text = spanBuilder
            }
            else -> {
                bottomView_bottom_tv.text = "相比上月  -"
            }
        }

        // table and progress bar
        mAdapter.items.clear()
        mAdapter.notifyDataSetChanged()
        // A count of zero or less shows a fixed lower-bound text in place of the number. Both rows
        // are always added, so exactly two insertions are notified.
        if (data.activityCount > 0) {
            mAdapter.items.add(ProgressAdapter.ProgressData("当前召集", data.activityProgress, "${data.activityCount}个"))
        } else {
            mAdapter.items.add(ProgressAdapter.ProgressData("当前召集", data.activityProgress, "<1个"))
        }
        if (data.publicStudioCount > 0) {
            mAdapter.items.add(ProgressAdapter.ProgressData("工作室", data.studioProgress, "${data.publicStudioCount}个"))
        } else {
            mAdapter.items.add(ProgressAdapter.ProgressData("工作室", data.studioProgress, "<1个"))
        }
        mAdapter.notifyItemRangeInserted(0, 2)
    }

    /**
     * Ignored once the wheel holds more than its first item, so a repeated response does not add
     * the interests and badges twice.
     */
    override fun addUserWheelData(data: BottomModel.UserWheelData) {
        if (wheelView.adapterItemCount > 1) return
        val list = ArrayList<WheelData>()
        list.addAll(data.interests)
        list.addAll(data.badges)
        wheelView.addWheelItem(list)
    }

    /**
     * Velocity is in pixels per second, and a downward fling faster than 1400 closes the sheet
     * wherever it is. Otherwise the margin decides: above the rest margin the sheet opens fully to
     * 0, between the rest margin and minus half the height it returns to half-open, and below that
     * it closes.
     */
    private fun adjustPosition() {
        mVelocityTracker.computeCurrentVelocity(1000)
        Logger.d("velocity:" + mVelocityTracker.yVelocity)
        if (mVelocityTracker.yVelocity > 1400) {
            close()
            return
        }
        if (mCurrentMarginBottom > mOriginMarginBottom) {
            // 展开
            mScroller.startScroll(0, mCurrentMarginBottom, 0, -mCurrentMarginBottom)
            invalidate()
            wheel_arrow.setImageResource(R.mipmap.wheel_arrow_down)
            // Reports the full measured view height as the open height.
            listener.onOpenHigh(mWheelType!!, height)
        } else if (mCurrentMarginBottom < mOriginMarginBottom && mCurrentMarginBottom > -height / 2) {
            // 半展开
            halfOpen()
        } else if (mCurrentMarginBottom < -height / 2) {
            close()
        }
    }

    private fun halfOpen() {
        // Returns early when already at rest, so no onOpenMiddle is sent for a sheet that did not
        // move.
        if (mCurrentMarginBottom == mOriginMarginBottom) {
            return
        }
        mScroller.startScroll(0, mCurrentMarginBottom, 0, mOriginMarginBottom - mCurrentMarginBottom)
        invalidate()
        wheel_arrow.setImageResource(R.mipmap.wheel_arrow_up)
        listener.onOpenMiddle(mWheelType!!, height + mOriginMarginBottom)
    }

    /**
     * With clear true, the history is dropped and the sheet slides to -height. With false and
     * saved history, the last wheel is restored in place and the sheet stays open.
     */
    fun close(clear: Boolean = true) {
        if (clear) mHistoryList.clear()
        if (mHistoryList.isNotEmpty()) {
            val historyItem = mHistoryList.removeAt(mHistoryList.size - 1)
            show(historyItem.wheelType, historyItem.data, historyItem.items, historyItem.selected, historyItem.adapter, historyItem.wheelType)
        } else {
            // The distance makes the animation end exactly at -height, which computeScroll detects
            // to finish the close. For example, height 600 and margin -100 give a scroll of -500.
            mScroller.startScroll(0, mCurrentMarginBottom, 0, -height - mCurrentMarginBottom)
            invalidate()
            wheel_arrow.setImageResource(R.mipmap.wheel_arrow_up)
            mShowTime = -1
        }
    }

    fun isShow() : Boolean {
        return mShowTime > 0
    }

    /**
     * Runs during drawing. Each frame copies the scroller's Y into the bottom margin and
     * mCurrentMarginBottom, then invalidates to request the next frame until the animation ends.
     */
    override fun computeScroll() {
        if (mScroller.computeScrollOffset()) {
            val p = layoutParams as FrameLayout.LayoutParams
            p.bottomMargin = mScroller.currY
            mCurrentMarginBottom = mScroller.currY
            layoutParams = p
            if (mScroller.currY == -height) {
                onCloseFinish()
                mScroller.forceFinished(true)
            }
            invalidate()
        }
    }

    /**
     * Hides the view, restores the rest margin, empties the table and hides the wheel, so the next
     * show starts clean. The visibility check means a repeated finish only notifies the listener.
     */
    private fun onCloseFinish() {
        Logger.d("close finish!!!")
        if (visibility == View.VISIBLE) {
            visibility = View.GONE
            mCurrentMarginBottom = mOriginMarginBottom
            val p = layoutParams as FrameLayout.LayoutParams
            p.bottomMargin = mOriginMarginBottom
            layoutParams = p
            val size = mAdapter.items.size
            mAdapter.items.clear()
            mAdapter.notifyItemRangeRemoved(0, size)
            wheelView.hide()
        }
        listener.onClose(mWheelType!!)
    }

    override fun getSelectedPosition(): Int {
        return wheelView.rawSelectedPosition
    }

    override fun getShowTime(): Long {
        return mShowTime
    }

    /**
     * Relies on initView having run, since mLocalBroadcastManager is lateinit.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mVelocityTracker.recycle()
        mLocalBroadcastManager.unregisterReceiver(mUserInfoChangeReceiver)
    }

    /**
     * Hides every text and button and empties the table. Each set method then shows only what its
     * item needs.
     */
    private fun reset() {
        bottomView_top_btn_container.visibility = View.GONE
        bottomView_middle_tv.visibility = View.INVISIBLE
        bottomView_bottom_tv.visibility = View.INVISIBLE
        bottomView_top_tv.visibility = View.INVISIBLE
        bottomView_middle_btn_container.visibility = View.GONE
        clearTableData()
    }

    /**
     * For INTEREST, the interest comes from the container's tag set by setInterest, and the user
     * fields come from the wheel-wide FootprintDTO.
     */
    private fun onMiddleBtnClick(view: View) {
        val data = wheelView.getSelectedItem()
        if (data.type === WheelItemType.INTEREST) {
            val i = Intent(context, InterestDetailActivity::class.java)
            val userInfo = wheelView.mData as FootprintDTO
            val interest = view.tag as UserInterestDTO
            val extras = Bundle()
            extras.putLong("userId", userInfo.userId)
            extras.putString("signature", userInfo.signature)
            extras.putString("portrait", userInfo.portrait)
            extras.putString("aka", userInfo.aka)
            extras.putInt("typeId", interest.typeId)
            extras.putInt("year", interest.year)
            i.putExtras(extras)
            context.startActivity(i)
        } else if (data.type === WheelItemType.BADGE) {
            val badge = data.data as UserBadgeDTO
            presenter.activateBadge(badge)
        }
    }

    /**
     * TRACE sends guests to the login screen and opens the footprint tag window for logged-in
     * users. AMBIENT lets the user pick a city, empties the table and reloads city data for it.
     */
    private fun onTopBtnClick(view: View) {
        val itemType = wheelView.getSelectedItem().type
        when (itemType) {
            WheelItemType.TRACE -> {
                if (!SharedPreferencesUtils.isLogin()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    context.startActivity(intent)
                } else {
                    showFootprintConfigWindow(null)
                }
            }
            WheelItemType.AMBIENT -> {
                PopupWindowUtils.showCityPicker(context) { _, city ->
                    clearTableData()
                    presenter.getCityData(city)
                }
            }
            else -> {
            }
        }
    }

    private fun clearTableData() {
        val size = mAdapter.items.size
        // Skips the notify call when the table is already empty.
        if (size > 0) {
            mAdapter.items.clear()
            mAdapter.notifyItemRangeRemoved(0, size)
        }
    }

    /**
     * The wrapped listener uploads the config, copies the clicked view's tag into the top button
     * text, and then forwards the click to the caller's listener if there is one.
     */
    fun showFootprintConfigWindow(listener: View.OnClickListener?) {
        val saveListener = View.OnClickListener { v ->
            presenter.uploadUserConfig()
            bottomView_top_btn.text = v.tag.toString()
            listener?.onClick(v)
        }
        val window = FootprintConfigPopupWindow(context, saveListener)
        window.showAtLocation(mHomeActivity.window.decorView, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, 0)
    }

    override fun setLocationInfo(success: Boolean, data: BottomModel.LocationInfo?, position: Int) {
        // Shown here too, since reset() hides it when the trace item is selected again.
        bottomView_bottom_tv.visibility = View.VISIBLE
        if (success) {
            // Stores the location on the item at position, so setLaunchCallUpInfo can reuse it.
            bottomView_bottom_tv.text = data!!.formatString
            wheelView.adapter!!.getItem(position).data = data
        } else {
            bottomView_bottom_tv.text = "定位失败，请重试"
        }
    }

    /**
     * Same guard as addUserWheelData: footprints are appended only while the wheel holds a single
     * item.
     */
    override fun addWheelItem(footprintList: List<WheelData>) {
        if (wheelView.adapterItemCount > 1) return
        val array = ArrayList<WheelData>()
        array.addAll(footprintList)
        wheelView.addWheelItem(array)
    }

    private fun setFootprintInfo(footprint: FootprintDTO) {
        setAKA(footprint.aka)
        setUserMiddleTextView(footprint.city, footprint.age, footprint.gender)
        bottomView_bottom_tv.visibility = View.VISIBLE
        // Same meter and kilometre split as the call-up distance line.
        if (footprint.distance < 1000) {
            bottomView_bottom_tv.text = "距你${footprint.distance}米 · ${footprint.address}"
        } else {
            bottomView_bottom_tv.text = "距你${footprint.distance / 1000}公里 · ${footprint.address}"
        }
    }

    override fun showToast(msg: String, type: Int) {
        PushToast.INSTANCE.showToast(msg, type)
    }

    override fun setCallUpStat(data: BottomModel.CallUpStat) {
        bottomView_top_tv.visibility = View.VISIBLE
        val selected = wheelView.getSelectedItem()
        Logger.d("selected:${wheelView.rawSelectedPosition}")
        val callUpData: NearbyActivityDTO = if (selected.type === WheelItemType.CALL_UP_CHAT) {
            wheelView.mData as NearbyActivityDTO
        } else {
            // The owner item's data is its FootprintDTO, so a stat that lands on it is dropped.
            selected.data as? NearbyActivityDTO ?: return
        }
        // The top text uses the label unless it is null or blank, in which case it falls back to
        // the call-up theme.
        bottomView_top_tv.text = if (data.label.isNullOrBlank()) callUpData.theme else data.label
        // Progress rows are appended to whatever is already in the table.
        mAdapter.items.addAll(data.progress)
        mAdapter.notifyItemRangeInserted(0, 2)
    }

    inner class UserDataChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // On the user's own wheel, swaps the portrait of item 0 and redraws only that
                // item.
                BroadcastConstants.PORTRAIT_CHANGE -> {
                    if (mWheelType != WheelType.MINE) return
                    val item = wheelView.adapter!!.getItem(0)
                    item.icon = intent?.getStringExtra("portrait")
                    wheelView.notifyItemChange(0)
                }
                BroadcastConstants.USER_INFO_CHANGE -> {
                    // On the user's own wheel, updates the shown DTO in place from the stored user,
                    // then redraws the panel.
                    if (mWheelType != WheelType.MINE) return
                    val dto = wheelView.mData as FootprintDTO
                    val userInfo = SharedPreferencesUtils.getUserInfo()!!
                    dto.portrait = userInfo.portrait
                    dto.aka = userInfo.aka ?: ""
                    dto.signature = userInfo.signature
                    dto.city = userInfo.city
                    if (userInfo.birthday != null) {
                        dto.age = DateUtils.getAgeFromBirthTime(userInfo.birthday!!)
                    }
                    setUserInfo(dto)
                }
                BroadcastConstants.INTEREST_CHANGE -> {
                    // Rebuilds the user's own wheel items from the shown DTO, on that wheel only.
                    if (mWheelType != WheelType.MINE) return
                    val list = presenter.getMyWheelData(wheelView.mData as FootprintDTO)
                    wheelView.reload(list)
                }
            }
        }
    }
}
