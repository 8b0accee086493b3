/*
 * Loads the data behind a map home screen's bottom panel and turns server replies into progress
 * rows, wheel entries and location text. A single shared BottomModel instance does all the work.
 * getLocationData reverse-geocodes a point and stores province, city, district, building, address
 * and both positions in fields. uploadFootprint and callUp later read those fields, so a location
 * lookup must come before them. Each request runs on an RxJava io thread, and most reply to their
 * callback on the main thread.
 */
package com.telririo.gospot.home.model

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.orhanobut.logger.Logger
import com.telririo.gospot.App
import com.telririo.gospot.R
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.common.dto.Ret
import com.telririo.gospot.common.dto.city.CityDataDTO
import com.telririo.gospot.common.http.ApiErrorModel
import com.telririo.gospot.common.http.ICallUpService
import com.telririo.gospot.common.http.ICityService
import com.telririo.gospot.common.http.INearbyService
import com.telririo.gospot.common.http.IUserService
import com.telririo.gospot.common.http.NetResponseObserver
import com.telririo.gospot.common.http.RetrofitManager
import com.telririo.gospot.common.util.DateUtils
import com.telririo.gospot.common.util.MapUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.util.TypeUtils
import com.telririo.gospot.home.adapter.ProgressAdapter
import com.telririo.gospot.home.adapter.WheelData
import com.telririo.gospot.home.adapter.WheelItemType
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Singleton whose mutable fields carry the last resolved location between calls, so every screen
 * that uses INSTANCE sees the same city, building and coordinates.
 */
class BottomModel {

    /**
     * One Retrofit service per backend area, created once from the shared RetrofitManager and
     * reused by every request this model makes.
     */
    private val cityService = RetrofitManager.instance.createService(ICityService::class.java)
    private val userService = RetrofitManager.instance.createService(IUserService::class.java)
    /**
     * Used only inside getLocationData, where its blocking getFromLocation call runs on an io
     * thread.
     */
    private val geoCoderSearch = GeocodeSearch(App.instance())
    private val mNearbyService = RetrofitManager.instance.createService(INearbyService::class.java)
    private val mCallUpService = RetrofitManager.instance.createService(ICallUpService::class.java)
    /**
     * Process-local broadcaster; callUp uses it to announce a successful call-up.
     */
    private val mLocalBroadcastManager = LocalBroadcastManager.getInstance(App.instance())
    /**
     * Written by both getCityData and getLocationData. uploadFootprint treats a blank value as a
     * failed location and sends nothing.
     */
    var mCity = ""
    private var mProvince = ""
    private var mDistrict = ""
    private var mAddress = ""
    /**
     * Holds the placeholder text while geocoding runs, the resolved building name after success
     * and an empty string after failure. callUp and uploadFootprint send it as the address.
     */
    var mBuilding = ""
    /**
     * The user's own position. When getLocationData gets no own position it falls back to the
     * target, and uploadFootprint and the footprint distance step read it.
     */
    private var mMineLatLng: LatLng? = null
    /**
     * The geocoded point. callUp sends its coordinates as the call-up location.
     */
    private var mTargetLatLng: LatLng? = null
    /**
     * Starts true and is only re-evaluated by checkCanCallUp. It is read from outside without
     * synchronisation.
     */
    var mCanCallUp = true

    companion object {
        /**
         * Synchronized lazy init builds exactly one instance, even if several threads touch
         * INSTANCE at once.
         */
        val INSTANCE: BottomModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            BottomModel()
        }
    }

    /**
     * Private so that INSTANCE is the only way to get a BottomModel.
     */
    private constructor()

    /**
     * mCity is recorded before the request, so it changes even if the request later fails. The
     * callback fires only for a successful Ret, on the main thread, with the requested city echoed
     * back.
     */
    fun getCityData(city: String, callback: (String, CityDataDTO) -> Unit) {
        mCity = city
        cityService.getCityData(city)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<CityDataDTO>>() {
                    override fun success(data: Ret<CityDataDTO>) {
                        if (data.isSuccess)
                            // Assumes a successful Ret always carries data; a null payload would
                            // throw here.
                            callback(city, data.data!!)
                    }
                })
    }

    /**
     * Maps the appeal statistics into two progress rows off the main thread, then hands the list
     * to the callback on the main thread.
     */
    fun getUserAppeal(userId: Long, callback: (ArrayList<ProgressAdapter.ProgressData>) -> Unit) {
        userService.getUserAppealStat(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    if (!it.isSuccess)
                        return@map null
                    val list = ArrayList<ProgressAdapter.ProgressData>()
                    val dto = it.data!!
                    // Third value is the raw score over 100, for example appeal 45 gives "45/100",
                    // while appealProgress drives the bar.
                    list.add(ProgressAdapter.ProgressData(
                            "\u53f7\u53ec\u529b",
                            dto.appealProgress,
                            "${dto.appeal}/100"
                    ))
                    // A zero or negative count shows as "<1 次". For example activityCount 3 gives
                    // "3 次" and 0 gives "<1 次".
                    val activityCountDesc = if (dto.activityCount > 0) {
                        "${dto.activityCount} 次"
                    } else {
                        "<1 次"
                    }
                    list.add(ProgressAdapter.ProgressData(
                            "发起召集",
                            dto.activityProgress,
                            activityCountDesc
                    ))
                    return@map list
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<ArrayList<ProgressAdapter.ProgressData>?>() {
                    override fun success(data: ArrayList<ProgressAdapter.ProgressData>?) {
                        if (data != null)
                            callback(data)
                    }
                })
    }

    /**
     * Builds the other user's wheel: one INTEREST entry per interest and one BADGE entry per kept
     * badge, grouped in UserWheelData.
     */
    fun getUserWheelData(userId: Long, gender: Int, callback: (UserWheelData) -> Unit) {
        userService.getUserTotalInfo(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    if (!it.isSuccess)
                        return@map null
                    val data = it.data!!
                    val interestList = ArrayList<WheelData>()
                    val badgeList = ArrayList<WheelData>()
                    // Only gender 1 selects "他"; every other value, including unknown ones,
                    // selects "她" for the caption.
                    val text = if (gender == 1) "他" else "她"
                    data.interests.forEach {
                        var typeName = TypeUtils.getTypeName(it.typeId)
                        // Type names longer than two characters get a line break after the second
                        // character. For example, a four-character name "ABCD" becomes "AB\nCD",
                        // so it fits the wheel cell on two lines.
                        if (typeName.length > 2) {
                            val builder = StringBuffer(typeName)
                            builder.insert(2, "\n")
                            typeName = builder.toString()
                        }
                        Logger.d("type name:$typeName")
                        interestList.add(WheelData(
                                WheelItemType.INTEREST,
                                null,
                                null,
                                null,
                                typeName,
                                "${text}的兴趣",
                                it
                        ))
                    }
                    data.badges.forEach {
                        // Only badges whose badgeId is 0 become wheel entries; all others are
                        // dropped.
                        if (it.badgeId == 0)
                            badgeList.add(WheelData(
                                    WheelItemType.BADGE,
                                    R.mipmap.wheel_badge_test,
                                    null,
                                    null,
                                    null,
                                    "集结徽章",
                                    it
                            ))
                    }
                    return@map UserWheelData(interestList, badgeList)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<UserWheelData?>() {
                    override fun success(data: UserWheelData?) {
                        if (data != null) {
                            callback(data)
                        }
                    }
                })
    }

    /**
     * Sets the placeholder building text before the lookup. The callback gets (true, info) on
     * success or (false, null) on error.
     */
    fun getLocationData(target: LatLng, mine: LatLng?, callback: (Boolean, LocationInfo?) -> Unit) {
        mBuilding = "定位中..."
        // Reverse geocoding runs synchronously inside create, and subscribeOn(io) keeps it off the
        // main thread. The callback runs on the main thread, as it updates views.
        Observable.create<LocationInfo> {
            // Without an own position the target stands in, so a later uploadFootprint sends the
            // target coordinates.
            mMineLatLng = mine ?: target
            mTargetLatLng = target
            val latitude = target.latitude
            val longitude = target.longitude

            val latLonPoint = LatLonPoint(latitude, longitude)
            // Search radius 100, with the coordinate type string "autonavi" marking the point as
            // an AMap coordinate.
            val query = RegeocodeQuery(latLonPoint, 100f, "autonavi")
            // Blocking network call. If it throws inside create, RxJava routes the exception to
            // onError, which reaches failure below.
            val regeocodeAddress = geoCoderSearch.getFromLocation(query)

            // Fall back from building to AOI, neighborhood, then street and number
            var building = regeocodeAddress.building
            // The size check guards the index, so an empty AOI list falls through to the
            // neighborhood.
            if (building.isNullOrBlank() && regeocodeAddress.aois.size > 0) {
                building = regeocodeAddress.aois[0].aoiName
            }
            if (building.isNullOrBlank()) {
                building = regeocodeAddress.neighborhood
            }
            if (building.isNullOrBlank()) {
                building = "${regeocodeAddress.streetNumber.street}${regeocodeAddress.streetNumber.number}"
            }
            // Last-resort label when every source is blank.
            building = if (building.isNullOrBlank()) "未知位置" else building
            Logger.d("address:$building")

            // -1 marks "no own position" in LocationInfo.distance, because no distance is computed
            // in that case.
            var distance = -1
            val buildingFormatted = if (mine != null) {
                distance = AMapUtils.calculateLineDistance(target, mine).toInt()
                // Whole kilometres use integer division. For example, 2500 m gives "距你2公里 · X" and
                // 999 m gives "距你999米 · X".
                if (distance >= 1000) "距你${distance / 1000}公里 · $building" else "距你${distance}米 · $building"
            } else {
                "所在位置 · $building"
            }

            // The shared fields are written on the io thread before onNext, so callers see updated
            // values by the time the callback runs.
            mProvince = regeocodeAddress.province
            mCity = regeocodeAddress.city
            mDistrict = regeocodeAddress.district
            mBuilding = building
            mAddress = regeocodeAddress.formatAddress

            // Emits a single item and never calls onComplete.
            it.onNext(LocationInfo(
                    regeocodeAddress.province,
                    regeocodeAddress.city,
                    regeocodeAddress.district,
                    building,
                    distance,
                    buildingFormatted))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<LocationInfo>() {
                    override fun success(data: LocationInfo) {
                        callback(true, data)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        // Clears the placeholder so that the loading text is not sent later as an
                        // address.
                        mBuilding = ""
                        callback(false, null)
                    }
                })
    }

    /**
     * Arguments arrive longitude first, but the service and the LatLng below take latitude first.
     */
    fun getNearbyStudioAndFootprint(lng: Double, lat: Double, callback: (List<WheelData>) -> Unit) {
        mNearbyService.getNearbyFootprintAndStudio(lat, lng)
                .subscribeOn(Schedulers.io())
                .map {
                    if (!it.isSuccess)
                        return@map null
                    val footPrintList = it.data!!.footprintList
                    val list = ArrayList<WheelData>()
                    footPrintList.forEach {
                        val portrait = it.portrait
                        // Prefixes the footprint's line with a pronoun chosen from its gender,
                        // with 1 selecting "他".
                        val line = if (it.gender == 1) "他${it.line}" else "她${it.line}"
                        if (mMineLatLng != null) {
                            // Overwrites each footprint's distance with the straight-line distance
                            // from the queried point to the stored own position. The distance is
                            // left untouched when no position has been resolved yet.
                            it.distance = AMapUtils.calculateLineDistance(LatLng(lat, lng), mMineLatLng!!).toInt()
                        }
                        // Passes a default head image resource alongside the portrait, presumably
                        // for use when the portrait cannot be shown.
                        val model = WheelData(
                                WheelItemType.FOOTPRINT,
                                R.mipmap.wheel_head_defaut,
                                null,
                                portrait,
                                null,
                                line,
                                it
                        )
                        list.add(model)
                    }
                    return@map list
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<List<WheelData>?>() {
                    override fun success(data: List<WheelData>?) {
                        if (data != null)
                            callback(data)
                    }
                })
    }

    /**
     * Builds the user's own wheel synchronously from stored data, in this order: their card,
     * stored interests, an add-interest button, then badges with badgeId 0.
     */
    fun getMyWheelData(footprint: FootprintDTO): ArrayList<WheelData> {
        val list = ArrayList<WheelData>()
        list.add(WheelData(
                WheelItemType.USER,
                R.mipmap.wheel_head_defaut,
                null,
                footprint.portrait,
                null,
                "我的名片",
                footprint
        ))
        SharedPreferencesUtils.getInterests().forEach {
            var typeName = TypeUtils.getTypeName(it.typeId)
            if (typeName.length > 2) {
                val builder = StringBuffer(typeName)
                builder.insert(2, "\n")
                typeName = builder.toString()
            }
            list.add(WheelData(
                    WheelItemType.INTEREST,
                    null,
                    null,
                    null,
                    typeName,
                    "我的兴趣",
                    it
            ))
        }
        // The only entry given both a normal and a selected icon; it has no payload.
        list.add(WheelData(
                WheelItemType.ADD_INTEREST,
                R.mipmap.wheel_add,
                R.mipmap.wheel_add_selected,
                null,
                null,
                "添加兴趣",
                null
        ))
        SharedPreferencesUtils.getBadges().forEach {
            if (it.badgeId == 0)
                list.add(WheelData(
                        WheelItemType.BADGE,
                        R.mipmap.wheel_badge_test,
                        null,
                        null,
                        null,
                        "集结徽章",
                        it
                ))
        }
        return list
    }

    /**
     * The callback gets (success, server message, rank), with rank 0 whenever activation did not
     * succeed.
     */
    fun activateBadge(badgeId: Int, badgeType: Byte, callback: (Boolean, String, Int) -> Unit) {
        val param = IUserService.ActivateBadgeParam(badgeId, badgeType)
        userService.activateBadge(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<String>>() {
                    override fun success(data: Ret<String>) {
                        var rank = 0
                        if (data.isSuccess) {
                            // The server returns the rank as a string; it is parsed and written
                            // into the stored badge whose id matches badgeId.
                            rank = data.data!!.toInt()
                            val list = SharedPreferencesUtils.getBadges()
                            for (badge in list) {
                                if (badge.id == badgeId) {
                                    badge.rank = rank
                                    break
                                }
                            }
                            // Writes the whole list back, whether or not a matching badge was
                            // found.
                            SharedPreferencesUtils.saveBadges(list)
                        }
                        callback(data.isSuccess, data.msg!!, rank)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        // Network or API errors report the error model's message and rank 0.
                        callback(false, apiErrorModel.message, 0)
                    }
                })
    }

    fun uploadUserConfig() {
        val userConfig = SharedPreferencesUtils.getUserConfig()
        if (userConfig != null)
            // Fire and forget: the result is ignored (a failure is only logged), and nothing is
            // sent when no config is stored.
            userService.saveUserConfig(userConfig)
                    .subscribeOn(Schedulers.io())
                    .subscribe(object : NetResponseObserver<Ret<Any>>() {
                        override fun success(data: Ret<Any>) {}
                    })
    }

    /**
     * Needs getLocationData to have succeeded first. It reads mCity, mBuilding, mDistrict,
     * mAddress and mMineLatLng, plus a stored user config, which the !! below require.
     */
    fun uploadFootprint(callback: (Boolean, String, LatLng?) -> Unit) {
        // A blank city means no successful lookup, so the caller is told to retry and no request
        // is made.
        if (mCity.isNullOrBlank()) {
            callback(false, "定位失败，请重试", null)
            return
        }
        val footprint = FootprintDTO()
        footprint.userId = SharedPreferencesUtils.getUserId()
        footprint.address = mBuilding
        footprint.city = mCity
        footprint.district = mDistrict
        footprint.detailAddress = mAddress
        // Each coordinate goes through MapUtils.WGSLat and WGSLon, which each take both latitude
        // and longitude of the stored own position.
        footprint.latitude = MapUtils.WGSLat(mMineLatLng!!.latitude, mMineLatLng!!.longitude)
        footprint.longitude = MapUtils.WGSLon(mMineLatLng!!.latitude, mMineLatLng!!.longitude)
        val userConfig = SharedPreferencesUtils.getUserConfig()!!
        // The footprint's line, role and type all come from the stored config's footprintType and
        // footprintRole.
        footprint.line = TypeUtils.getLine(userConfig.footprintType, userConfig.footprintRole)
        footprint.role = userConfig.footprintRole
        footprint.type = userConfig.footprintType
        mNearbyService.uploadFootprint(footprint)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<Any>>() {
                    override fun success(data: Ret<Any>) {
                        // A null message becomes an empty string, and the own position is returned
                        // so that the caller can use it.
                        callback(data.isSuccess, data.msg ?: "", mMineLatLng!!)
                    }
                })
    }

    /**
     * time must match DateUtils.DATE_TIME_PATTERN. The location comes from the last
     * getLocationData call through mTargetLatLng, mBuilding, mCity, mDistrict and mProvince.
     */
    fun callUp(theme: String, type: Int, time: String, no: String, callback: (Boolean, String) -> Unit) {
        val date = DateUtils.parse(time, DateUtils.DATE_TIME_PATTERN)!!
        // The extra detail is appended after a space. For example, building "X" and no "3" give "X
        // 3".
        val address = "$mBuilding $no"
        val param = ICallUpService.CallUpParam(
                address,
                mCity,
                mDistrict,
                mTargetLatLng!!.latitude,
                mTargetLatLng!!.longitude,
                date,
                mProvince,
                theme,
                type
        )
        mCallUpService.callUp(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<Ret<Any>>() {
                    override fun success(data: Ret<Any>) {
                        if (data.isSuccess) {
                            // Announced only on success, so that local receivers registered for
                            // CALL_UP can refresh.
                            mLocalBroadcastManager.sendBroadcast(Intent(BroadcastConstants.CALL_UP))
                        }
                        callback(data.isSuccess, data.msg!!)
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        callback(false, apiErrorModel.message)
                    }
                })
    }

    /**
     * Turns call-up statistics into a label and two progress rows on an io thread, then delivers
     * them on the main thread.
     */
    fun getCallUpStat(activityId: Long, callback: (CallUpStat) -> Unit) {
        mCallUpService.getCallUpStat(activityId)
                .subscribeOn(Schedulers.io())
                .map {
                    if (!it.isSuccess)
                        return@map null
                    val list = ArrayList<ProgressAdapter.ProgressData>()
                    val dto = it.data!!
                    // Same rule as the activity count: 0 attendees shows "<1 人", and 5 shows "5
                    // 人".
                    val willDesc = if (dto.will > 0) "${dto.will} 人" else "<1 人"
                    list.add(ProgressAdapter.ProgressData(
                            "预计到场",
                            dto.willProgress,
                            willDesc
                    ))
                    val wantDesc = if (dto.want > 0) "${dto.want} 人" else "<1 人"
                    list.add(ProgressAdapter.ProgressData(
                            "人谁想去",
                            dto.wantProgress,
                            wantDesc
                    ))
                    return@map CallUpStat(dto.label, list)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<CallUpStat?>() {
                    override fun success(data: CallUpStat?) {
                        if (data != null)
                            callback(data)
                    }
                })
    }

    /**
     * Resets permission to true first. When the user is not logged in it stays true and no request
     * is sent.
     */
    fun checkCanCallUp() {
        mCanCallUp = true
        if (!SharedPreferencesUtils.isLogin()) {
            return
        }
        // No observeOn, so mCanCallUp is written from an io thread once the response arrives.
        // A refusal reaches failure, not success.
        mCallUpService.checkCanCallUp()
                .subscribeOn(Schedulers.io())
                .subscribe(object : NetResponseObserver<Ret<Any>>() {
                    override fun success(data: Ret<Any>) {
                        mCanCallUp = data.isSuccess
                    }

                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        super.failure(statusCode, apiErrorModel)
                        mCanCallUp = false
                    }
                })
    }

    /**
     * Wraps every recommended call-up in a CALL_UP wheel entry captioned "推荐的召集", using its type
     * name as the label.
     */
    fun getRecommendCallUp(lat: Double, lng: Double, callback: (List<WheelData>) -> Unit) {
        mCallUpService.getRecommendCallUp(lat, lng)
                .subscribeOn(Schedulers.io())
                .map {
                    val list = ArrayList<WheelData>()
                    val data = it.data!!
                    data.forEach {
                        val typeName = TypeUtils.getTypeName(it.typeId)
                        list.add(WheelData(
                                WheelItemType.CALL_UP,
                                null,
                                null,
                                null,
                                typeName,
                                "推荐的召集",
                                it)
                        )
                    }
                    return@map list
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<List<WheelData>>() {
                    override fun success(data: List<WheelData>) {
                        callback(data)
                    }
                })
    }

    /**
     * Same mapping as getRecommendCallUp, captioned "附近的召集", with the stored user id also sent to
     * the service.
     */
    fun getNearByCallUp(lat: Double, lng: Double, callback: (List<WheelData>) -> Unit) {
        mNearbyService.getNearbyCallUp(lat, lng, SharedPreferencesUtils.getUserId())
                .subscribeOn(Schedulers.io())
                .map {
                    val list = ArrayList<WheelData>()
                    val data = it.data!!
                    data.activityList.forEach {
                        val typeName = TypeUtils.getTypeName(it.typeId)
                        list.add(WheelData(
                                WheelItemType.CALL_UP,
                                null,
                                null,
                                null,
                                typeName,
                                "附近的召集",
                                it)
                        )
                    }
                    return@map list
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetResponseObserver<List<WheelData>>() {
                    override fun success(data: List<WheelData>) {
                        callback(data)
                    }
                })
    }

    /**
     * Result of getLocationData. distance is in metres, or -1 without an own position, and
     * formatString is the ready-made display line.
     */
    data class LocationInfo(val province: String,
                            val city: String,
                            val district: String,
                            val building: String,
                            val distance: Int,
                            val formatString: String)

    /**
     * The other user's interest and badge wheel entries, kept as separate lists.
     */
    data class UserWheelData(val interests: ArrayList<WheelData>, val badges: ArrayList<WheelData>)

    /**
     * Call-up statistics label with its two progress rows, expected attendance first.
     */
    data class CallUpStat(val label: String, val progress: ArrayList<ProgressAdapter.ProgressData>)

}
