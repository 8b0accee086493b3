/*
 * Runs the home map screen: an AMap view with nearby footprint and call-up markers, a city
 * ambience badge, a bottom sheet (BottomView) and a small menu list. presenter.setView(this) gives
 * HomePresenter this activity, and its IHomeActivityView methods such as addMarkers, setAmbient
 * and showRecommendWheel put results back on the map. Requests come from map events: when the map
 * loads or the camera stops moving, getNearData asks for markers around the camera target, and the
 * first location fix also asks for ambience data. Two fields hold shared marker state:
 * mSelectedMarker is the one enlarged, tapped marker, and mTmpMarker is the one provisional pin
 * from a map tap or the locate button. Each path removes or deselects the other before it shows
 * the bottom sheet. mMapLoaded and mMyLocation gate the order: camera and location callbacks do
 * nothing before the map has loaded, and call-up and locate actions do nothing before the first
 * fix.
 */
package com.telririo.gospot.home

import android.Manifest
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.animation.ScaleAnimation
import com.bumptech.glide.Glide
import com.orhanobut.logger.Logger
import com.telririo.gospot.R
import com.telririo.gospot.account.LoginActivity
import com.telririo.gospot.chat.ChatListActivity
import com.telririo.gospot.chat.model.ChatModel
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.common.dto.callup.NearbyActivityDTO
import com.telririo.gospot.common.dto.city.CityAmbienDTO
import com.telririo.gospot.common.util.AnimationUtils
import com.telririo.gospot.common.util.ImageUtils
import com.telririo.gospot.common.util.NavUtils
import com.telririo.gospot.common.util.NetworkUtils
import com.telririo.gospot.common.util.NotificationUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.StringUtils
import com.telririo.gospot.common.util.SystemUtils
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.common.view.appUpdate.AppUpdateManager
import com.telririo.gospot.home.adapter.MarkerInfoWindowAdapter
import com.telririo.gospot.home.adapter.MenuAdapter
import com.telririo.gospot.home.adapter.MenuData
import com.telririo.gospot.home.adapter.MenuItemType
import com.telririo.gospot.home.model.MarkerData
import com.telririo.gospot.home.presenter.HomePresenter
import com.telririo.gospot.home.view.BottomView
import com.telririo.gospot.home.view.IHomeActivityView
import com.telririo.gospot.home.view.MarkerType
import com.telririo.gospot.home.view.WheelType
import kotlin.random.Random

/**
 * The activity is its own IHomeActivityView, and UserInfoChangeReceiver keeps the portrait, unread
 * badge and chat connection in step with login and logout broadcasts.
 */
class HomeActivity : AppCompatActivity(), IHomeActivityView {

    private lateinit var aMap: AMap
    /**
     * Width of the ambience badge in pixels, read from resources in onCreate; setAmbient uses it
     * as the base width that the badge animates to.
     */
    internal var mAmbientWidth: Int = 0
    internal var mAmbientHeight: Int = 0
    /**
     * The marker currently enlarged with its info window open; deselectMarker clears it and
     * shrinks the marker back.
     */
    internal var mSelectedMarker: Marker? = null
    /**
     * The provisional pin from a map tap or the locate button. It is removed before each
     * replacement, so at most one exists at a time.
     */
    internal var mTmpMarker: Marker? = null
    /**
     * Extra badge width in pixels needed for a long city name at the big text size, never below 0;
     * mCityOffsetSmall is the same for the half-width badge.
     */
    internal var mCityOffset: Int = 0
    internal var mCityOffsetSmall: Int = 0
    internal var mCitySizeBig: Float = 0f
    internal var mCitySizeSmall: Float = 0f
    internal var mAmbientMarginTop: Int = 0
    private lateinit var mLocalBroadcastManager: LocalBroadcastManager
    /**
     * Becomes true in onMapLoaded; until then camera-change and location callbacks return early.
     */
    private var mMapLoaded: Boolean = false
    internal var mBottomMargin: Int = 0
    /**
     * Markers added through addMarkers, so that removeMarker can find and remove them.
     */
    private val mMarkers = ArrayList<Marker>()
    /**
     * Created during construction, so addMarkers posts its delayed marker runnables to the thread
     * that built the activity.
     */
    private val mHandler = Handler()

    private var mMyLocation: LatLng? = null //第一次定位后才能赋值
    private var mIsFirstLocate = true

    /**
     * Shared animation for a tapped marker, growing it from the resting 0.63 scale to full size.
     * mMarkerReduceAnimation reverses this. Both are reused for every marker.
     */
    private val mMarkerScaleAnimation = ScaleAnimation(0.63f, 1f, 0.63f,
            1f) //标注缩放效果
    private val mMarkerReduceAnimation = ScaleAnimation(1f, 0.63f, 1f, 0.63f) //标注缩小效果
    private val mUserInfoChangeReceiver = UserInfoChangeReceiver()
    lateinit var mMenuAdapter: MenuAdapter
    private val mMenuList = mutableListOf<MenuData>()
    /**
     * Zoom used when the camera is first placed, both from the saved position and at the first
     * location fix.
     */
    private val mDefaultZoomLevel = 5f

    /**
     * Starts a call-up at the tapped point: it drops a faint call-up pin that pops in with an
     * overshoot, clears any selection, and opens the LAUNCH_CALLUP sheet with two points, the
     * tapped spot first and the device position second.
     */
    fun showCallUpWheel(loc: LatLng) {
        // Without a first location fix there is no second point, so the tap is ignored.
        if(mMyLocation == null){
            return
        }
        mTmpMarker?.remove()
        val data = MarkerData(MarkerType.CALLUP,true)
        val markerOptions =
                MarkerOptions()
                        .position(loc)
                        .snippet(JSON.toJSONString(data))//位置信息需保持一致
                        .alpha(0.3f)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_pin_callup))
                        .anchor(0.5f, 0.5f)
        mTmpMarker = aMap.addMarker(markerOptions)
        val markerAnimation = ScaleAnimation(0f, 1f, 0f,
                1f)
        markerAnimation.repeatCount = 0
        markerAnimation.interpolator = OvershootInterpolator()
        mTmpMarker!!.setAnimation(markerAnimation)
        mTmpMarker!!.startAnimation()

        if (mSelectedMarker != null) {
            deselectMarker()
        }

        val points = ArrayList<LatLng>()
        points.add(loc)//发起点
        // mMyLocation is a mutable property, so it cannot be smart-cast after the null check
        // above; let reads it once.
        mMyLocation?.let { points.add(it) }//终点
        findViewById<BottomView>(R.id.bottomView).show(WheelType.LAUNCH_CALLUP, points)
    }

    /**
     * A tap on empty map, not on a marker, leads to the call-up flow.
     */
    private val mOnMapClickListener = AMap.OnMapClickListener { latLng ->
        Logger.d("onMapClick,lat:" + latLng.latitude
                + ",lng:" + latLng.longitude)
        showCallUpWheel(latLng)
    }

    /**
     * The MapView must get onCreate with the saved state before initMap reads its map. The
     * lifecycle overrides below pass on onResume, onPause, onSaveInstanceState and onDestroy in
     * the same way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBarFullTransparent()

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this)

        setContentView(R.layout.activity_home)
        presenter.setView(this)

        supportActionBar?.hide()

        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.onCreate(savedInstanceState)
        // Sizes are read here, before any setAmbient call, because setAmbient computes badge
        // widths from them.
        mBottomMargin = resources.getDimension(R.dimen.map_bottom_margin).toInt()
        mAmbientHeight =
                resources.getDimensionPixelSize(R.dimen.ambient_view_height)
        mAmbientWidth =
                resources.getDimensionPixelSize(R.dimen.ambient_view_width)
        mCitySizeBig =
                resources.getDimensionPixelSize(R.dimen.ambient_city_size_big).toFloat()
        mCitySizeSmall =
                resources.getDimensionPixelSize(R.dimen.ambient_city_size_small).toFloat()
        mAmbientMarginTop = resources.getDimensionPixelSize(R.dimen.ambient_city_tv_margin_top)

        initMenu()
        initMap()

        findViewById<BottomView>(R.id.bottomView).initView(this)
        findViewById<BottomView>(R.id.bottomView).listener = HomeBottomViewListener(this)

        // Types and cities are requested once, when the screen is created.
        presenter.downloadTypes()
        presenter.downloadCities()

        mMarkerScaleAnimation.fillMode = 0
        mMarkerScaleAnimation.interpolator = OvershootInterpolator()

        mMarkerReduceAnimation.fillMode = 0
        mMarkerReduceAnimation.interpolator = OvershootInterpolator()

        setMyPortrait()
        // One receiver is registered under five actions. The single unregisterReceiver call in
        // onDestroy removes all of these registrations together.
        mLocalBroadcastManager.registerReceiver(mUserInfoChangeReceiver,
                IntentFilter(BroadcastConstants.PORTRAIT_CHANGE))
        mLocalBroadcastManager.registerReceiver(mUserInfoChangeReceiver,
                IntentFilter(BroadcastConstants.LOGIN))
        mLocalBroadcastManager.registerReceiver(mUserInfoChangeReceiver,
                IntentFilter(BroadcastConstants.CALL_UP))
        mLocalBroadcastManager.registerReceiver(mUserInfoChangeReceiver,
                IntentFilter(BroadcastConstants.CHAT_NEW_MESSAGE))
        mLocalBroadcastManager.registerReceiver(mUserInfoChangeReceiver,
                IntentFilter(BroadcastConstants.LOGOUT))
        PushToast.INSTANCE.init(this)
        NetworkUtils.monitorNetwork()

        // Asks for coarse location if it has not been granted. Location updates are ignored until
        // it is.
        checkPermission()
    }

    private fun initMenu() {
        mMenuAdapter = MenuAdapter(this@HomeActivity, R.layout.item_menu, mMenuList)
        findViewById<ListView>(R.id.home_lv_menu).adapter = mMenuAdapter
        findViewById<ListView>(R.id.home_lv_menu).onItemClickListener =
                MenuItemClickListener(this)
    }

    private fun initMap() {
        Logger.d("initMap")
        val map = findViewById<MapView>(R.id.mapView)
        // Reading map from the MapView creates the AMap object that every other method here uses
        // through aMap.
        aMap = map.map //初始化地图对象，加载地图

        val lat = SharedPreferencesUtils.getLat()//保存的纬度
        // Only when the stored latitude differs from Float.MIN_VALUE does the camera start at the
        // saved position, at zoom 5. Otherwise the map keeps its own start view until the first
        // fix moves it.
        if(lat.toFloat() != Float.MIN_VALUE){
            val lng = SharedPreferencesUtils.getLng()
            val cameraUpdate = CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(lat, lng),mDefaultZoomLevel,0f,0f))
            aMap.moveCamera(cameraUpdate)
        }

        //使用aMap.setMyLocationStyle() 方法来定制小蓝点。

        //自定义定位蓝点
        val myLocationStyle = MyLocationStyle()

        //设置连续定位模式下的定位间隔
        myLocationStyle.interval(2000)
        //连续定位、蓝点不会移动到地图中心点，并且蓝点会跟随设备移动。
        myLocationStyle.myLocationType(5)
        //这三个方法如果根据自己的app情况进行UI定制
        //定位显示
        myLocationStyle.showMyLocation(true)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_my_location))
        //设置定位蓝点精度圆圈的颜色
        myLocationStyle.strokeColor(resources.getColor(R.color.clear, null))
        //设置定位精度圈边框粗细
        myLocationStyle.strokeWidth(0f)//精度圈边框粗细
        //设置定位蓝点精度圆圈的填充颜色的方法。
        myLocationStyle.radiusFillColor(resources.getColor(R.color.clear, null))
        aMap.myLocationStyle = myLocationStyle//设置定位蓝点的Style
        aMap.isMyLocationEnabled = true

        // 获取UiSettings对象
        val uiSettings = aMap.uiSettings
        uiSettings.isZoomControlsEnabled = false//默认缩放图标并未隐藏
        //设置手势旋转是否可用
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isTiltGesturesEnabled = false
        uiSettings.logoBottomMargin = -40
        // The map view stays hidden until tiles have loaded. Only then does mMapLoaded become true
        // and the first nearby request go out.
        aMap.setOnMapLoadedListener(object : AMap.OnMapLoadedListener {
            override fun onMapLoaded() {
                val mapView = findViewById<MapView>(R.id.mapView)//地图可见
                mapView.visibility = View.VISIBLE
                Logger.d("map loaded!!")
                mMapLoaded = true

                getNearData()
            }
        })

        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition) {

            }

            // Each time the camera settles after load, markers are fetched again for the new view.
            // Ambience data is requested for the new centre together with the city shown now,
            // taken from the DTO that setAmbient stored in the badge's tag (null before the first
            // one).
            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                Logger.d("onCameraChangeFinish")
                if (!mMapLoaded) {
                    return
                }

                getNearData()

                var cityName: String? = null
                val ambientView =
                        findViewById<RelativeLayout>(R.id.ambient_view)
                if (ambientView.tag != null) {
                    cityName = (ambientView.tag as CityAmbienDTO).city
                }

                presenter.getCityAmbientData(cameraPosition.target.latitude,
                        cameraPosition.target.longitude,
                        cityName)
            }
        })

        aMap.setOnMyLocationChangeListener(object : AMap.OnMyLocationChangeListener {
            override fun onMyLocationChange(loc: Location) {
                // The permission is checked again on each update, so nothing is stored while
                // coarse location is denied.
                if (ContextCompat.checkSelfPermission(
                            this@HomeActivity,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }

                if (!mMapLoaded) {
                    return
                }

                // Each fix updates mMyLocation and the saved coordinates that initMap reads on the
                // next start. Only the first fix moves the camera and asks the presenter for
                // ambience data and the recommendation sheet.
                mMyLocation = LatLng(loc.latitude,loc.longitude)
                SharedPreferencesUtils.saveLat(loc.latitude)
                SharedPreferencesUtils.saveLng(loc.longitude)
                if(mIsFirstLocate){
                    val cameraUpdate = CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(loc.latitude,loc.longitude),mDefaultZoomLevel,0f,0f))
                    aMap.moveCamera(cameraUpdate)

                    presenter.getCityAmbientDataAndShowWheel(loc.latitude, loc.longitude)

                    mIsFirstLocate = false
                }
            }
        })

        //点击标注
        aMap.setOnMarkerClickListener { marker ->
            Logger.d("on marker click")

            // A tap on the marker already selected, or on the provisional pin, is consumed with no
            // change. Returning true marks the click as handled.
            if (marker == mSelectedMarker || marker == mTmpMarker) {
                return@setOnMarkerClickListener true
            }

            val markerOp = marker.getOptions()
            val snippet = markerOp.snippet
            // Markers without a snippet carry no data for the sheet and are ignored.
            if (snippet.isBlank()) {
                return@setOnMarkerClickListener true
            }

            // A real marker replaces the provisional pin and the old selection, and the camera
            // pans to centre it.
            mTmpMarker?.remove()

            if (mSelectedMarker != null) {
                deselectMarker()
            }
            //将点击的标注置于中心点
            val cu = CameraUpdateFactory
                    .newLatLng(marker.position)
            aMap.animateCamera(cu)

            // Markers added via addMarkers carry their parsed MarkerData as object. data.data is
            // cast to JSONObject and turned into the DTO for its type with JSON.toJavaObject.
            val data = marker.`object` as MarkerData
            mSelectedMarker = marker

            //点击标注时，标注的动画
            marker.setAnimation(mMarkerScaleAnimation)
            marker.startAnimation()

            when(data.type){
                MarkerType.FOOTPRINT -> {
                    val footprint =  JSON.toJavaObject(data.data as JSONObject, FootprintDTO::class.java)
                    // The sheet type depends on ownership: the user's own footprint opens MINE,
                    // another user's opens USER. For call-ups, the owner gets CALL_UP_OWNER and
                    // anyone else gets CALL_UP.
                    if (footprint.userId == SharedPreferencesUtils.getUserId()) {
                        findViewById<BottomView>(R.id.bottomView).show(WheelType.MINE,footprint)
                    } else {
                        findViewById<BottomView>(R.id.bottomView).show(WheelType.USER,footprint)
                    }
                    val signature = footprint.signature
                    // A footprint shows its info window only when it has a non-blank signature,
                    // but a call-up always shows its window.
                    if (signature != null && !signature.isBlank()) {
                        marker.showInfoWindow() //获得焦点显示窗口
                    }
                }
                MarkerType.CALLUP ->{
                    val nearbyActivityDTO =  JSON.toJavaObject(data.data as JSONObject,NearbyActivityDTO::class.java)

                    val wheelType = if (nearbyActivityDTO.userId == SharedPreferencesUtils.getUserId()) {
                        WheelType.CALL_UP_OWNER
                    } else {
                        WheelType.CALL_UP
                    }
                    findViewById<BottomView>(R.id.bottomView).show(wheelType,nearbyActivityDTO)
                    marker.showInfoWindow() //获得焦点显示窗口
                }
                else -> {}
            }

            return@setOnMarkerClickListener true
        }
        aMap.setInfoWindowAdapter(MarkerInfoWindowAdapter())

        // The custom style is applied from two data files in the app's external files directory.
        // When that directory is unavailable, the map keeps its standard style.
        val extDir = getExternalFilesDir(null)
        if (extDir != null) {
            val styleStylePath = extDir.absolutePath + "/mapStyle_style.data"
            val styleExtraPath = extDir.absolutePath + "/mapStyle_style_extra.data"
            aMap.setCustomMapStyle(CustomMapStyleOptions()
                    .setEnable(true)
                    .setStyleDataPath(styleStylePath)
                    .setStyleExtraPath(styleExtraPath))
        }

        aMap.setOnMapClickListener(mOnMapClickListener)
    }

    /**
     * Clears the field before shrinking the marker, so the marker no longer counts as selected
     * while its animation runs; with no selection this does nothing.
     */
    internal fun deselectMarker() {
        if (mSelectedMarker == null) {
            return
        }
        val marker = mSelectedMarker
        mSelectedMarker = null

        marker!!.hideInfoWindow()

        reduceMarker(marker)
    }

    /**
     * Plays the shared shrink animation, from 1 back to 0.63.
     */
    private fun reduceMarker(marker: Marker?) {//标注缩小
        marker!!.setAnimation(mMarkerReduceAnimation)
        marker.startAnimation()
    }

    override fun showRecommendWheel(data: CityAmbienDTO?) {
        findViewById<BottomView>(R.id.bottomView).show(WheelType.RECOMMEND,data)
    }

    /**
     * Back moves the whole task to the background instead of finishing this activity, so the map
     * and its state stay alive.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true) //后台荡起来哥们
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Initialised when the object is built, so it is ready before onCreate calls setView.
     */
    val presenter = HomePresenter()

    /**
     * Lets the layout extend under the status bar and makes the bar transparent, so the map fills
     * the screen.
     */
    private fun setStatusBarFullTransparent() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val decorView = window.decorView
        val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = option
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.statusBarColor = Color.TRANSPARENT
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // A warning toast appears when GPS is switched off, and an app update check runs once
        // after creation.
        if (!SystemUtils.isGPSEnable(this)) {
            PushToast.INSTANCE.showError("手机定位服务未打开")
        }
        presenter.checkAppUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
        presenter.onActivityDestroy()
        mLocalBroadcastManager.unregisterReceiver(mUserInfoChangeReceiver)
    }

    /**
     * Unread count and token are refreshed and notifications cleared each time the screen returns
     * to the foreground.
     */
    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
        // 地图生命周期管理
        presenter.getUnreadMsgCount()
        presenter.refreshToken()
        
        NotificationUtils.clear(this)
        NotificationUtils.firstCheckNotificationEnable(this)
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }

    /**
     * Each new marker gets its MarkerData parsed back from its snippet and stored as object, which
     * the click listener relies on. Its grow-in animation goes from 0 to the resting 0.63 scale,
     * and the runnable is posted after a random delay of 0 to 999 ms.
     */
    override fun addMarkers(markers: ArrayList<MarkerOptions>) {
        for (markerOp in markers) {
            val marker = aMap.addMarker(markerOp)
            mMarkers.add(marker)
            val addedOptions = marker.options
            val data = JSON.parseObject<MarkerData>(addedOptions.snippet, MarkerData::class.java)
            marker.`object` = data
            val markerAnimation = ScaleAnimation(0f, 0.63f, 0f, 0.63f)
            markerAnimation.repeatCount = 0
            markerAnimation.interpolator = OvershootInterpolator()
            marker.setAnimation(markerAnimation)
            markerAnimation.fillMode = 0
            mHandler.postDelayed(AddMarkersRunnable(marker, data), Random.nextLong(1000))
        }
    }

    /**
     * Matching is by reference, so only a marker whose options are that very instance is removed.
     * At most the first match goes, and a null or unknown argument changes nothing.
     */
    override fun removeMarker(markerOptions: MarkerOptions?) {
        val iterator = mMarkers.iterator()
        while (iterator.hasNext()) {
            val marker = iterator.next()
            if (marker.options === markerOptions) {
                marker.remove()
                iterator.remove()
                break
            }
        }
    }

    /**
     * The badge tag is null until setAmbient has run, and data with both coordinates exactly 0.0
     * opens no sheet.
     */
    fun onAmbientClick(view: View) {
        if (view.tag != null) {
            val ambientData = view.tag as CityAmbienDTO

            if (ambientData.lat == 0.0 && ambientData.lng == 0.0
            ) {
                return
            }

            showRecommendWheel(ambientData)
        }
    }

    fun onMapZoomUpClick(view: View) {
        // Each button tap zooms in or out by two levels, animated.
        val cu = CameraUpdateFactory.zoomBy(2f)
        aMap.animateCamera(cu)
    }

    fun onMapZoomDownClick(view: View) {
        val cu = CameraUpdateFactory.zoomBy(-2f)
        aMap.animateCamera(cu)
    }

    //跳转到GPS定位的位置
    fun onLocateClick(view: View) {
        // Without coarse location this asks for it, with the same request code as checkPermission,
        // and does nothing else.
        if (ContextCompat.checkSelfPermission(
                    this@HomeActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 200
            )

            return
        }

        // Recentres on the device position while keeping the current zoom, with rotation and tilt
        // reset to 0. Before the first fix there is no position, and nothing happens.
        val loc = mMyLocation ?: return
        val zoom = aMap.cameraPosition.zoom
        val cameraPosition = CameraPosition(loc, zoom, 0f, 0f)
        val cu = CameraUpdateFactory.newCameraPosition(cameraPosition)
        aMap.animateCamera(cu)

        // Opens the TRACE sheet for the device position and swaps the provisional pin for a faint
        // footprint pin there, kept above every other marker.
        findViewById<BottomView>(R.id.bottomView).show(WheelType.TRACE,loc)
        mTmpMarker?.remove()

        // The pin data carries the user's portrait only when logged in; otherwise the footprint is
        // empty.
        val footprint = FootprintDTO()
        if (SharedPreferencesUtils.isLogin()) {
            val userInfo = SharedPreferencesUtils.getUserInfo()
            footprint.portrait = userInfo?.portrait
        }
        val data = MarkerData(MarkerType.FOOTPRINT,true,footprint)
        val markerOptions =
                MarkerOptions()
                        .position(mMyLocation)
                        .snippet(JSON.toJSONString(data))//位置信息需保持一致
                        .alpha(0.3f)
                        .zIndex(Float.MAX_VALUE)//图钉出现在最顶层
        mTmpMarker = aMap.addMarker(markerOptions)

        val pin = mTmpMarker!! // a later tap may replace mTmpMarker before the icon arrives
        ImageUtils.downloadMarkerIcon(JSON.parseObject(pin.snippet, MarkerData::class.java)){
            pin.setIcon(it)//标注图标可以先用标注图标，然后替换
        }

        // The pin grows to the same 0.63 resting scale as fetched markers, and any selected marker
        // is shrunk back.
        val markerAnimation = ScaleAnimation(0f, 0.63f, 0f, 0.63f)
        markerAnimation.repeatCount = 0
        markerAnimation.fillMode = 0
        markerAnimation.interpolator = OvershootInterpolator()
        mTmpMarker!!.setAnimation(markerAnimation)
        mTmpMarker!!.startAnimation()

        if(mSelectedMarker != null){
            deselectMarker()
        }
    }

    /**
     * Shows the city name without every 市 character and stores the DTO in the badge's tag for
     * onAmbientClick and camera callbacks. The width is then animated over 400 ms.
     */
    override fun setAmbient(data: CityAmbienDTO) {
        val flagStr = "街头氛围"
        val exceedingStr = "超过"
        val cityStr = "城市"

        val cityName = data.city.replace("市", "")

        val cityView = findViewById<TextView>(R.id.ambient_city)
        cityView.text = cityName

        val ambientView =
                findViewById<RelativeLayout>(R.id.ambient_view)
        ambientView.tag = data

        // For exceeding = 80 the text is "街头氛围 | 超过80%城市", 14 characters: bold covers index 7 to
        // the end, starting at 超, and dark gray covers only the bar at index 5 (flagStr.length +
        // 1).
        val ambientText = "$flagStr | $exceedingStr${data.exceeding}%$cityStr"
        val sp = SpannableString(ambientText)
        //设置粗体
        sp.setSpan(StyleSpan(Typeface.BOLD), 7, sp.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        sp.setSpan(
                ForegroundColorSpan(Color.DKGRAY),
                flagStr.length+1,
                flagStr.length+2,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE) //前景颜色
        val textView = findViewById<TextView>(R.id.ambient_text)
        textView.text = sp

        val textLengthBig =
                StringUtils.getTextLength(cityName,
                        resources.getDimension(R.dimen.ambient_city_size_big),
                        cityView.typeface)
        val textLengthSmall =
                StringUtils.getTextLength(cityName,
                        resources.getDimension(R.dimen.ambient_city_size_small),
                        cityView.typeface)
        Logger.d("city len:$textLengthBig")
        // The city text may use the badge width less dip2px(42f), or half the width less that when
        // the sheet is open. For example, a 600 px badge at 3x density allows 600 - 126 = 474 px,
        // and a 520 px name gives an offset of 46.
        val cityMaxLengthBig = mAmbientWidth - SystemUtils.dip2px(42f)
        val cityMaxLengthSmall = mAmbientWidth / 2 - SystemUtils.dip2px(42f)

        mCityOffset = textLengthBig - cityMaxLengthBig
        mCityOffsetSmall = textLengthSmall - cityMaxLengthSmall
        if (mCityOffset < 0) {
            mCityOffset = 0
        }

        if (mCityOffsetSmall < 0) {
            mCityOffsetSmall = 0
        }

        // With that offset, the badge animates from its current width to 646 px when no sheet is
        // open. With a sheet, it animates to half the width plus the small-size offset.
        val len = if (findViewById<BottomView>(R.id.bottomView).isShow()) {
            mAmbientWidth / 2 + mCityOffsetSmall
        } else {
            mAmbientWidth + mCityOffset
        }

        AnimationUtils.startValAnim(ambientView.width, len,
                ValueAnimator.AnimatorUpdateListener { animation ->
                    val lp = findViewById<RelativeLayout>(R.id.ambient_view).getLayoutParams()
                    lp.width = animation.animatedValue.toString().toInt()
                    findViewById<RelativeLayout>(R.id.ambient_view).setLayoutParams(lp)
                }, 400)
    }


    /**
     * Logged out shows the default head icon. Logged in without a portrait keeps the current
     * image. Otherwise the portrait loads as a circle, 25 dp square.
     */
    override fun setMyPortrait() {
        if (!SharedPreferencesUtils.isLogin()) {
            findViewById<ImageButton>(R.id.head).setImageResource(R.mipmap.map_menu_head)
            return
        }

        val userInfo = SharedPreferencesUtils.getUserInfo()
        val portrait = userInfo?.portrait
        if (portrait == null || portrait.isBlank()) {
            return
        }

        val size = SystemUtils.dip2px(25f)
        Glide.with(this)
                .load(ImageUtils.getPortraitUrl(portrait, size, size))
                .circleCrop()
                .into(findViewById<ImageButton>(R.id.head))
    }

    /**
     * Logged-out users go to login. Others get the MINE sheet with no footprint, and the
     * provisional pin and selection are cleared.
     */
    fun onMineClick(view: View) {
        if (!SharedPreferencesUtils.isLogin()) {
            startActivity(Intent(this@HomeActivity, LoginActivity::class.java))
        } else {
            findViewById<BottomView>(R.id.bottomView).show(WheelType.MINE,null)

            mTmpMarker?.remove()
            deselectMarker()
        }
    }

    /**
     * Hides the head, message button and badge, then rebuilds the menu for the current sheet type.
     * Only MINE and CALL_UP_OWNER get entries; any other type leaves the list empty.
     */
    override fun showMenu() {
        findViewById<ImageButton>(R.id.head).visibility = View.GONE
        findViewById<ImageButton>(R.id.msg).visibility = View.GONE
        findViewById<TextView>(R.id.home_tv_count).visibility = View.GONE
        findViewById<ListView>(R.id.home_lv_menu).visibility = View.VISIBLE

        mMenuList.clear()
        when(findViewById<BottomView>(R.id.bottomView).mWheelType){
            WheelType.MINE -> {
                mMenuList.add(MenuData(null, " ··· ", MenuItemType.MORE))
                mMenuList.add(MenuData(R.mipmap.menu_edit, "编辑名片", MenuItemType.EDIT_CARD))
                val userInfo = SharedPreferencesUtils.getUserInfo()
                val hide = userInfo?.hide
                // Only 1 is hidden, as HomeModel.hide toggles it and the server reads it.
                if (hide == 1) {
                    mMenuList.add(MenuData(R.mipmap.menu_hide, "取消隐藏", MenuItemType.HIDE))
                } else {
                    mMenuList.add(MenuData(R.mipmap.menu_visible, "隐藏足迹", MenuItemType.HIDE))
                }
                mMenuList.add(MenuData(R.mipmap.menu_logout, "退出登陆", MenuItemType.LOGOUT))
            }
            WheelType.CALL_UP_OWNER -> {
                mMenuList.add(MenuData(null, " ··· ", MenuItemType.MORE))
                mMenuList.add(MenuData(R.mipmap.menu_delete, "取消召集", MenuItemType.CANCEL_CALL_UP))
            }
            else -> {}
        }
        mMenuAdapter.notifyDataSetChanged()
    }

    /**
     * Restores the buttons hidden by showMenu and resets the adapter's open flag.
     */
    override fun hideMenu() {
        findViewById<ImageButton>(R.id.head).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.msg).visibility = View.VISIBLE
        findViewById<TextView>(R.id.home_tv_count).visibility = View.VISIBLE
        findViewById<ListView>(R.id.home_lv_menu).visibility = View.GONE

        mMenuAdapter.isOpen = false
    }

    override  fun showToast(msg: String, type: Int){
        PushToast.INSTANCE.showToast(msg,type)
    }

    /**
     * Asks for markers around the current camera target, passing longitude before latitude, then
     * the zoom.
     */
    override fun getNearData(){
        val cameraPosition = aMap.cameraPosition
        presenter.getNearby(cameraPosition.target.longitude,
                cameraPosition.target.latitude,
                cameraPosition.zoom)

    }

    fun getMyLocation():LatLng? {
        return mMyLocation
    }

    fun onMsgClick(view: View) {
        NavUtils.goActivity(this, ChatListActivity::class.java)
    }

    override fun closeBottomView() {
        findViewById<BottomView>(R.id.bottomView).close()
    }

    private fun checkPermission(){
        if (ContextCompat.checkSelfPermission(
                        this@HomeActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 200)
        }
    }

    /**
     * Grant results are not acted on here; the location listener checks the permission again on
     * each update.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The badge is faded with alpha, not visibility, because showMenu and hideMenu control its
     * visibility. A count of 0 or below keeps it invisible while still in the layout.
     */
    override fun setUnreadMsgCount(count: Int){
        val countView = findViewById<TextView>(R.id.home_tv_count)
        if (count > 0) {
            countView.alpha = 1f
            countView.text = count.toString()
        } else {
            countView.alpha = 0f
        }
    }

    /**
     * Builds a non-forced update dialog for the given apk URL.
     */
    override fun showUpdate(title:String, contents:List<String>, url: String) {
        AppUpdateManager.Builder(this@HomeActivity)
                .apkUrl(url)
                .updateContent(contents.toTypedArray())
                .updateForce(false)
                .title(title)
                .build()
    }

    /**
     * LOGIN reconnects chat and uploads the saved push token only when it is non-blank. LOGOUT
     * resets the badge to 0 and disconnects. CALL_UP refetches markers and closes the sheet, and a
     * new chat message refreshes the unread count.
     */
    inner class UserInfoChangeReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BroadcastConstants.PORTRAIT_CHANGE -> {
                    setMyPortrait()
                }
                BroadcastConstants.LOGIN -> {
                    setMyPortrait()
                    // The open sheet's panel follows the login; with no sheet shown there is none.
                    findViewById<BottomView>(R.id.bottomView).takeIf { it.isShow() }?.setSelectedItemInfo(null)
                    ChatModel.getInstance().connect()
                    val token = SharedPreferencesUtils.getPushToken()
                    if (token != null && !token.isBlank()) {
                        ChatModel.getInstance().uploadToken(token, SystemUtils.getDeviceBrand())
                    }
                }
                BroadcastConstants.LOGOUT -> {
                    setMyPortrait()
                    setUnreadMsgCount(0)
                    ChatModel.getInstance().disconnect()
                }
                BroadcastConstants.CALL_UP -> {
                    getNearData()
                    findViewById<BottomView>(R.id.bottomView).close()
                }
                BroadcastConstants.CHAT_NEW_MESSAGE-> presenter.getUnreadMsgCount()
            }
        }
    }
}
