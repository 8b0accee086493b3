/*
 * Contract a bottom panel view fulfils: it takes wheel items, list progress data, call-up stats,
 * location, recommendation and badge info, and reports the selected wheel position and show time.
 */
package com.telririo.gospot.home.view

import com.telririo.gospot.common.dto.city.CityDataDTO
import com.telririo.gospot.common.dto.user.UserBadgeDTO
import com.telririo.gospot.home.adapter.ProgressAdapter
import com.telririo.gospot.home.adapter.WheelData
import com.telririo.gospot.home.model.BottomModel

interface IBottomView {
    fun addWheelItem(footprintList: List<WheelData>)
    fun showToast(msg: String, type: Int)
    fun getSelectedPosition(): Int
    fun getShowTime(): Long
    fun setListData(msgList: ArrayList<ProgressAdapter.ProgressData>)
    fun setCallUpStat(data: BottomModel.CallUpStat)
    /**
     * The data may be null, so it comes with the success flag.
     */
    fun setLocationInfo(success: Boolean, data: BottomModel.LocationInfo?, position: Int)
    fun setRecommendInfo(city: String, dto: CityDataDTO)
    fun setBadgeInfo(badge: UserBadgeDTO)
    fun addUserWheelData(data: BottomModel.UserWheelData)
}
