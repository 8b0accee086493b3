/*
 * Keeps the home map's nearby markers in step with the server and wraps the home screen's other
 * network calls. getNearby fetches footprints and call-up activities, then diffs them on a
 * single-thread executor against cached lists, which yields marker options to remove and to add.
 * Those lists and the shared coordinate converter are touched only on that executor in the shown
 * code, and onActivityDestroy clears the lists there too. The other methods run on the io
 * scheduler and, except downloadTypes and downloadCities, report on the main thread. Together they
 * cover city lookup, type and city downloads, hiding, logout, call-up cancel, token refresh and
 * update checks.
 */
package com.telririo.gospot.home.model

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alibaba.fastjson.JSON
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.orhanobut.logger.Logger
import com.telririo.gospot.App
import com.telririo.gospot.R
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.common.dto.NearbyStudioDto
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.TypeDTO
import com.telririo.gospot.common.dto.callup.NearbyActivityDTO
import com.telririo.gospot.common.dto.city.CityAmbienDTO
import com.telririo.gospot.common.dto.city.ProvinceCityListDTO
import com.telririo.gospot.common.http.ApiErrorModel
import com.telririo.gospot.common.http.ICallUpService
import com.telririo.gospot.common.http.ICityService
import com.telririo.gospot.common.http.INearbyService
import com.telririo.gospot.common.http.IUserService
import com.telririo.gospot.common.http.NetResponseObserver
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.util.ImageUtils
import com.telririo.gospot.common.util.MapUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.SystemUtils
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.home.view.MarkerType
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.Executors

/**
 * The private constructor leaves the companion's lazy instance as the only way to get one, so the
 * cached lists are shared by every caller.
 */
class HomeModel private constructor() {
    private val nearbyService = RetrofitManager.instance.createService(INearbyService::class.java)
    private val cityService = RetrofitManager.instance.createService(ICityService::class.java)
    private val userService = RetrofitManager.instance.createService(IUserService::class.java)
    private val mCallUpService =
        RetrofitManager.instance.createService(ICallUpService::class.java)

    /**
     * Footprints that already have a marker on the map; each entry keeps its MarkerOptions in
     * marker so a later diff can hand it back for deletion.
     */
    private val mFootprintList = arrayListOf<FootprintDTO>()
    /**
     * Call-up activities that already have a marker, kept the same way as the footprints.
     */
    private val mCallUpList = arrayListOf<NearbyActivityDTO>()
    private val mStudioList = arrayListOf<NearbyStudioDto>()

    /**
     * The result of one diff pass: options to take off the map and options to put on it.
     */
    data class NearbyMarker(var delete: ArrayList<MarkerOptions>, var add: ArrayList<MarkerOptions>)

    /**
     * One thread runs every diff and the clear in submission order, so two diffs never touch the
     * lists or the converter at once.
     */
    private val mFootprintExecutor = Executors.newSingleThreadExecutor()

    //坐标转换
    private val converter = CoordinateConverter(App.instance())

    //地理位置转换(逆解析)
    private val geoCoderSearch = GeocodeSearch(App.instance())

    /**
     * The source type is set once here; diffFootprint then only feeds points and reads results.
     */
    init {
        //开始的时候是GPS坐标，转换为高德坐标名
        converter.from(CoordinateConverter.CoordType.GPS)
    }

    /**
     * The query position goes through MapUtils.WGSLon and WGSLat before it is sent. Since the last
     * observeOn is the executor, the callback is reached on that executor thread, not the main
     * thread, and anything touching the UI must be posted by the caller.
     */
    fun getNearby(
        longitude: Double,
        latitude: Double,
        level: Double,
        callback: (ArrayList<MarkerOptions>, ArrayList<MarkerOptions>) -> Unit
    ) {
        nearbyService.getNearby(
            SharedPreferencesUtils.getUserId(),
            MapUtils.WGSLon(latitude, longitude),
            MapUtils.WGSLat(latitude, longitude),
            level
        )
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.from(mFootprintExecutor))
            .map {
                val markers = arrayListOf<MarkerOptions>()
                val delete = arrayListOf<MarkerOptions>()
                // Footprints are diffed before activities, and both append to the same two lists.
                // A null data, nearbyList or activityList throws inside map, so the observer gets
                // an error instead of markers.
                diffFootprint(it.data!!.nearbyList!!, delete, markers)
                diffActivity(it.data!!.activityList!!, delete, markers)
                NearbyMarker(delete, markers)
            }
            .subscribe(object : NetResponseObserver<NearbyMarker>() {
                override fun success(data: NearbyMarker) {
                    callback(data.delete, data.add)
                }
            })
    }

    /**
     * Two passes. First, each cached footprint with no new one matching on userId, updateTime and
     * createTime is dropped and its marker queued for deletion. Second, each new footprint not
     * already in the cache by its equals gets a marker built and cached. Example: cache {A, B} and
     * new {B, C} give delete [A's marker], add [C's marker] and cache {B, C}.
     */
    private fun diffFootprint(
        newFootprints: List<FootprintDTO>,
        delete: ArrayList<MarkerOptions>,
        add: ArrayList<MarkerOptions>
    ) {
        val each = mFootprintList.iterator()
        while (each.hasNext()) {
            val fp = each.next()
            var has = false
            for (newFootprint in newFootprints) {
                // updateTime!! throws if a new footprint lacks an update time.
                if (newFootprint.userId == fp.userId && newFootprint.updateTime!! == fp.updateTime && newFootprint.createTime == fp.createTime) {
                    has = true
                    break
                }
            }
            if (!has) {
                each.remove()
                // marker is set whenever an item is cached, so cached items reach here with a
                // marker.
                delete.add(fp.marker!!)
            }
        }

        for (fp in newFootprints) {
            if (mFootprintList.contains(fp)) //已经存在了
                continue
            val latLng = LatLng(fp.latitude!!, fp.longitude!!)
            // coord and convert must stay back to back on the shared converter; the single
            // executor keeps another point from slipping in between.
            converter.coord(latLng)
            val desLatLng = converter.convert()
            val markerData = MarkerData(MarkerType.FOOTPRINT, false, fp)
            val option = MarkerOptions()
                .position(desLatLng)
                .snippet(JSON.toJSONString(markerData))
                .visible(false)
                .zIndex((fp.createTime!!.time / 1000 % 10000).toFloat())
            if (fp.signature.isNullOrBlank()) {
                // With no signature the marker has no info window at all.
                option.infoWindowEnable(false)
            } else {
                //根据签名的长度设置infowindow
                option.setInfoWindowOffset(120 + 2 * (fp.signature ?: "").length, 96)
            }
            // Only gender 1 gets the boy icon; any other value, null included, gets the girl icon.
            if (fp.gender == 1)//boy
                option.icon(mDefaultBoyFt)
            else//girl
                option.icon(mDefaultGirlFt)
            // The option is stored on the DTO so the first pass of a later diff can queue it for
            // deletion.
            fp.marker = option
            add.add(option)
            mFootprintList.add(fp)
        }
        Logger.d("足迹数量：" + mFootprintList.size)
    }

    /**
     * Same two-pass diff as diffFootprint, but an activity counts as kept when only its id
     * matches. Positions are used as received, with no GPS conversion.
     */
    private fun diffActivity(
        newActivities: List<NearbyActivityDTO>,
        delete: ArrayList<MarkerOptions>,
        add: ArrayList<MarkerOptions>
    ) {
        val each = mCallUpList.iterator()
        while (each.hasNext()) {
            val ac = each.next()
            var has = false
            for (newActivity in newActivities) {
                if (newActivity.id == ac.id) {
                    has = true
                    break
                }
            }
            if (!has) {
                each.remove()
                delete.add(ac.marker!!)
            }
        }

        for (ac in newActivities) {
            if (mCallUpList.contains(ac)) //已经存在了
                continue
            val latLng = LatLng(ac.latitude, ac.longitude)
            val markerData = MarkerData(MarkerType.CALLUP, false, ac)
            val option = MarkerOptions()
                .position(latLng)
                .snippet(JSON.toJSONString(markerData))
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_pin_callup_selected))
                .anchor(0.5f, 0.5f)
                .setInfoWindowOffset(120, 76)
                .zIndex((10000 + ac.openTime!!.time / 1000 % 10000).toFloat())
                .visible(false)

            ac.marker = option
            add.add(option)
            mCallUpList.add(ac)
        }
    }

    /**
     * Only the lists are cleared, not any markers, on the diff thread after any diff under way.
     * The next getNearby then treats every item as new and returns an empty delete list.
     */
    fun onActivityDestroy() {
        mFootprintExecutor.execute {
            mFootprintList.clear()
            mCallUpList.clear()
            mStudioList.clear()
        }
    }

    /**
     * Reverse geocoding and the city request both block, so they run inside create on the io
     * scheduler. A blank city emits a placeholder with zero coordinates. If the HTTP call fails or
     * reports no success, nothing is emitted and the callback never runs. Exceptions thrown inside
     * create reach the observer as errors.
     */
    fun getCityAmbientData(lat: Double, lng: Double, callback: (CityAmbienDTO) -> Unit) {
        Logger.d("lat:" + lat + ",lng:" + lng)
        Observable.create<CityAmbienDTO> {
            val latLonPoint = LatLonPoint(lat, lng)
            // A 10-metre search radius around the point, given as an autonavi coordinate.
            val query = RegeocodeQuery(latLonPoint, 10f, "autonavi")
            val regeocodeResult = geoCoderSearch.getFromLocation(query)!!
            val city = regeocodeResult.city
            if (!city.isBlank()) {
                val call = cityService.getCityAmbientData(city)
                val data = call.execute()
                if (data.isSuccessful && data.body() != null && data.body()!!.isSuccess) {
                    // The response is stamped with the queried position and the geocoded city, so
                    // the caller gets back what it asked for.
                    data.body()!!.data!!.lat = lat
                    data.body()!!.data!!.lng = lng
                    data.body()!!.data!!.city = city
                    it.onNext(data.body()!!.data!!)
                }
            } else {
                it.onNext(CityAmbienDTO("超出服务范围", 0, 0, 0.0, 0.0))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<CityAmbienDTO>() {
                override fun success(data: CityAmbienDTO) {
                    callback(data)
                }
            })
    }

    /**
     * With no observeOn, success runs on an io thread; types are saved only when the server
     * reports success.
     */
    fun downloadTypes() {
        userService.getTypes()
            .subscribeOn(Schedulers.io())
            .subscribe(object : NetResponseObserver<Ret<ArrayList<TypeDTO>>>() {
                override fun success(data: Ret<ArrayList<TypeDTO>>) {
                    if (!data.isSuccess)
                        return
                    Logger.d("saveTypes")
                    SharedPreferencesUtils.saveTypes(data.data!!)
                }
            })
    }

    /**
     * Cities are saved on an io thread and only when the server reports success.
     */
    fun downloadCities() {
        cityService.getProvinceCityList()
            .subscribeOn(Schedulers.io())
            .subscribe(object : NetResponseObserver<Ret<ProvinceCityListDTO>>() {
                override fun success(data: Ret<ProvinceCityListDTO>) {
                    if (data.isSuccess)
                        SharedPreferencesUtils.saveCities(data.data!!)
                }
            })
    }

    /**
     * Toggles visibility: a hide of null or anything but 1 requests 1, and 1 requests 0. The
     * stored user info changes only after the server confirms, so a failed call leaves the local
     * flag as it was. getUserInfo()!! throws when no user is stored.
     */
    fun hide(callback: (Boolean, String) -> Unit) {
        val userInfo = SharedPreferencesUtils.getUserInfo()!!
        val params = if (userInfo.hide == null || userInfo.hide != 1)
            IUserService.HideParams(1)
        else
            IUserService.HideParams(0)
        userService.hide(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<Any>>() {
                override fun success(data: Ret<Any>) {
                    if (data.isSuccess) {
                        userInfo.hide = params.hide
                        SharedPreferencesUtils.saveUserInfo(userInfo)
                    }
                    callback(data.isSuccess, data.msg ?: "")
                }

                override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                    super.failure(statusCode, apiErrorModel)
                    callback(false, apiErrorModel.message)
                }
            })
    }

    /**
     * The local session is cleared in map on the io thread before the switch to main, and only
     * when the server reports success; the callback then gets the server's verdict and message.
     */
    fun logout(callback: (Boolean, String) -> Unit) {
        userService.logout()
            .subscribeOn(Schedulers.io())
            .map {
                if (it.isSuccess) {
                    SharedPreferencesUtils.logout()
                }
                it
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<Any>>() {
                override fun success(data: Ret<Any>) {
                    callback(data.isSuccess, data.msg ?: "")
                }

                override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                    super.failure(statusCode, apiErrorModel)
                    callback(false, apiErrorModel.message)
                }
            })
    }

    /**
     * The callback gets the server's success flag and message, or false with the error message on
     * failure.
     */
    fun cancelCallUp(id: Long, callback: (Boolean, String) -> Unit) {
        mCallUpService.cancelCallUp(ICallUpService.CancelCallUpParam(id))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<Any>>() {
                override fun success(data: Ret<Any>) {
                    callback(data.isSuccess, data.msg ?: "")
                }

                override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                    super.failure(statusCode, apiErrorModel)
                    callback(false, apiErrorModel.message)
                }
            })
    }

    /**
     * On success the new token is saved without checking isSuccess, and a null data throws. On 401
     * or 403 the session is ended only while still logged in, so a second failure after logout
     * shows no second toast or broadcast.
     */
    fun refreshToken() {
        userService.refreshToken()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<IUserService.RefreshToken>>() {
                override fun success(data: Ret<IUserService.RefreshToken>) {
                    SharedPreferencesUtils.saveToken(data.data!!.token)
                }

                override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                    super.failure(statusCode, apiErrorModel)
                    if (statusCode == 401 || statusCode == 403) {
                        if (SharedPreferencesUtils.isLogin()) {
                            SharedPreferencesUtils.logout()
                            PushToast.INSTANCE.showError("您已下线，请重新登陆")
                            LocalBroadcastManager.getInstance(App.instance())
                                .sendBroadcast(Intent(BroadcastConstants.LOGOUT))
                        }
                    }
                }
            })
    }

    /**
     * Sends the app build and the platform string. On success the callback gets a headline with
     * the version, the description split into lines on newline, and the download url.
     */
    fun checkAppUpdate(callback: (String, List<String>, String) -> Unit) {
        userService.checkAppUpdate(SystemUtils.getAppBuild(), "android")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetResponseObserver<Ret<IUserService.CheckUpdateResp>>() {
                override fun success(data: Ret<IUserService.CheckUpdateResp>) {
                    if (data.isSuccess) {
                        val version = "${data.data!!.version}版本已经开放更新！"
                        val description = data.data!!.description.split("\n")
                        callback(version, description, data.data!!.url)
                    }
                }
            })
    }

    companion object {
        /**
         * Synchronized lazy creation builds exactly one HomeModel even under concurrent first
         * access.
         */
        val instance: HomeModel by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { HomeModel() }
        /**
         * Each icon is built once, when the companion is first used, by merging a pin bitmap with
         * the head bitmap; App.instance() must already be available then.
         */
        val mDefaultBoyFt = BitmapDescriptorFactory.fromBitmap(
            ImageUtils.merge2Bitmap(
                BitmapFactory.decodeResource(
                    App.instance().resources,
                    R.mipmap.map_pin_boy_selected
                ), BitmapFactory.decodeResource(
                    App.instance().resources,
                    R.mipmap.map_pin_head_selected
                )
            )
        )
        val mDefaultGirlFt =
            BitmapDescriptorFactory.fromBitmap(
                ImageUtils.merge2Bitmap(
                    BitmapFactory.decodeResource(
                        App.instance().resources,
                        R.mipmap.map_pin_girl_selected
                    ), BitmapFactory.decodeResource(
                        App.instance().resources,
                        R.mipmap.map_pin_head_selected
                    )
                )
            )
    }
}
