/*
 * Contract the home activity implements: toasts, the recommendation wheel and ambient data, adding
 * and removing map markers, closing the bottom view, the unread count, menu toggling and an update
 * prompt.
 */
package com.telririo.gospot.home.view

import com.amap.api.maps.model.MarkerOptions
import com.telririo.gospot.common.dto.city.CityAmbienDTO

interface IHomeActivityView {
    fun showToast(msg: String, type: Int)
    fun showRecommendWheel(ambienDTO: CityAmbienDTO?)
    fun setMyPortrait()
    fun getNearData()
    fun setAmbient(dto: CityAmbienDTO)
    fun addMarkers(markerList: ArrayList<MarkerOptions>)
    fun removeMarker(marker: MarkerOptions?)
    fun closeBottomView()
    fun setUnreadMsgCount(count: Int)
    fun showMenu()
    fun hideMenu()
    fun showUpdate(title: String, contents: List<String>, url: String)
}
