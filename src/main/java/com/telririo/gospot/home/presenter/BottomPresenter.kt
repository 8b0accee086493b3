/*
 * Sits between the bottom panel view and the shared BottomModel. Each request method forwards to
 * the model and, when the result comes back, pushes it to the view unless it has gone stale.
 * Staleness is judged in checkRequestTimeout, which compares the request time and the selected
 * position captured at send time against the view's show time and its current selection. Wheel
 * data for users is filtered by the latest requested user id instead, and several getters only
 * expose model state.
 */
package com.telririo.gospot.home.presenter

import com.amap.api.maps.model.LatLng
import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.common.dto.city.CityDataDTO
import com.telririo.gospot.common.dto.user.UserBadgeDTO
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.home.adapter.WheelData
import com.telririo.gospot.home.model.BottomModel
import com.telririo.gospot.home.view.IBottomView

class BottomPresenter {

    /**
     * Must be assigned before any request method runs, since each one reads it at once; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var view: IBottomView
    private val model = BottomModel.INSTANCE
    var mCityData: CityDataDTO? = null

    /**
     * This holds the latest user id requested for wheel data; it is -1 until the first request.
     */
    private var mUserId: Long = -1
    var mCity: String = ""

    fun getCityData(city: String) {
        val requestTime = System.currentTimeMillis()
        val page = view.getSelectedPosition()
        model.getCityData(city) { cityName, data ->
            if (checkRequestTimeout(requestTime, -1)) return@getCityData
            mCity = cityName
            // Kept even when another item has been selected since: the ambient item shows it when selected again.
            mCityData = data
            if (page != view.getSelectedPosition()) return@getCityData
            view.setRecommendInfo(cityName, data)
        }
    }

    fun getAppealData(userId: Long) {
        val requestTime = System.currentTimeMillis()
        val page = view.getSelectedPosition()
        model.getUserAppeal(userId) {
            if (checkRequestTimeout(requestTime, page)) return@getUserAppeal
            view.setListData(it)
        }
    }

    fun getUserWheelData(userId: Long, gender: Int) {
        mUserId = userId
        model.getUserWheelData(userId, gender) {
            // Only the reply for the most recent user id reaches the view, so requesting user 5
            // and then user 7 drops the reply for 5.
            if (mUserId != userId) return@getUserWheelData
            view.addUserWheelData(it)
        }
    }

    // True when the response is stale: sent before the view was shown, or the selected page has changed since.
    private fun checkRequestTimeout(requestTime: Long, page: Int): Boolean {
        val showTime = view.getShowTime()
        if (showTime >= 0 && requestTime >= showTime) {
            // A negative page skips the page check, so calls passing -1 accept any selection.
            // Example: show time 1000, request at 1200 from page 2, now on page 3, so stale.
            if (page >= 0 && page != view.getSelectedPosition()) return true
            return false
        }
        // A negative show time also lands here, so every reply is dropped until the view reports a
        // show time.
        return true
    }

    /**
     * The selected position comes from the caller rather than from the view, and it is handed back
     * to setLocationInfo so the view can place the data.
     */
    fun getLocationData(target: LatLng, myPos: LatLng?, selectedPos: Int) {
        val requestTime = System.currentTimeMillis()
        model.getLocationData(target, myPos) { canArrive, data ->
            if (checkRequestTimeout(requestTime, selectedPos)) return@getLocationData
            view.setLocationInfo(canArrive, data, selectedPos)
        }
    }

    fun getNearbyStudioAndFootprint(longitude: Double, latitude: Double) {
        val requestTime = System.currentTimeMillis()
        model.getNearbyStudioAndFootprint(longitude, latitude) {
            if (checkRequestTimeout(requestTime, -1)) return@getNearbyStudioAndFootprint
            view.addWheelItem(it)
        }

        // This is fired right after the nearby request without waiting for it and has no callback
        // here; canCallUp later reads the model's flag.
        model.checkCanCallUp()
    }

    /**
     * This one is synchronous: the wheel list is returned straight from the model.
     */
    fun getMyWheelData(footprint: FootprintDTO): ArrayList<WheelData> {
        return model.getMyWheelData(footprint)
    }

    fun activateBadge(badge: UserBadgeDTO) {
        val requestTime = System.currentTimeMillis()
        val page = view.getSelectedPosition()
        // toByte keeps only the low eight bits, so a badgeId of 300 is sent as 44.
        model.activateBadge(badge.id, badge.badgeId.toByte()) { isSuccess, msg, rank ->
            if (isSuccess) {
                // The rank and the toast are applied even when the reply is stale; only the view's
                // badge update is skipped.
                badge.rank = rank
                view.showToast(msg, PushToast.TYPE_INFO)
                if (checkRequestTimeout(requestTime, page)) return@activateBadge
                view.setBadgeInfo(badge)
            } else {
                view.showToast(msg, PushToast.TYPE_ERROR)
            }
        }
    }

    fun getBuilding(): String {
        return model.mBuilding
    }

    fun getCity(): String {
        return model.mCity
    }

    fun uploadUserConfig() {
        model.uploadUserConfig()
    }

    /**
     * The callback goes to the model untouched, so it runs with no staleness check.
     */
    fun uploadFootprint(callback: (Boolean, String, LatLng?) -> Unit) {
        model.uploadFootprint(callback)
    }

    fun getCallUpStat(lastId: Long) {
        val requestTime = System.currentTimeMillis()
        val page = view.getSelectedPosition()
        model.getCallUpStat(lastId) {
            if (checkRequestTimeout(requestTime, page)) return@getCallUpStat
            view.setCallUpStat(it)
        }
    }

    fun canCallUp() = model.mCanCallUp

    fun getRecommendCallUp(latitude: Double, longitude: Double) {
        val requestTime = System.currentTimeMillis()
        model.getRecommendCallUp(latitude, longitude) {
            // With -1 only the show-time check applies, so the items are added whatever item is
            // selected.
            if (checkRequestTimeout(requestTime, -1)) return@getRecommendCallUp
            view.addWheelItem(it)
        }
    }

    fun getNearByCallUp(latitude: Double, longitude: Double) {
        val requestTime = System.currentTimeMillis()
        model.getNearByCallUp(latitude, longitude) {
            // This uses the same -1 rule as the recommended call-ups, so both feed the wheel
            // through addWheelItem.
            if (checkRequestTimeout(requestTime, -1)) return@getNearByCallUp
            view.addWheelItem(it)
        }
    }
}
