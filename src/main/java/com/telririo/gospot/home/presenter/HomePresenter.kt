package com.telririo.gospot.home.presenter

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.telririo.gospot.App
import com.telririo.gospot.chat.model.ChatModel
import com.telririo.gospot.common.constant.BroadcastConstants
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.home.model.HomeModel
import com.telririo.gospot.home.view.IHomeActivityView

class HomePresenter {

    /**
     * Must be set before any request method is called, or lateinit access throws.
     */
    private lateinit var mView: IHomeActivityView
    private val mModel = HomeModel.instance
    private val mHandler = Handler(Looper.getMainLooper())

    fun setView(view: IHomeActivityView) {
        mView = view
    }

    fun downloadTypes() {
        mModel.downloadTypes()
    }

    fun downloadCities() {
        mModel.downloadCities()
    }

    fun getNearby(longitude: Double, latitude: Double, zoom: Float) {
        mModel.getNearby(longitude, latitude, zoom.toDouble()) { delete, add ->
            // The model answers on its own executor thread; markers change on the main thread.
            mHandler.post {
                delete.forEach { mView.removeMarker(it) }
                mView.addMarkers(add)
            }
        }
    }

    /**
     * The ambient view changes only when the city differs from the one it shows.
     */
    fun getCityAmbientData(lat: Double, lng: Double, currentCity: String?) {
        mModel.getCityAmbientData(lat, lng) {
            if (it.city != currentCity) mView.setAmbient(it)
        }
    }

    fun getCityAmbientDataAndShowWheel(lat: Double, lng: Double) {
        mModel.getCityAmbientData(lat, lng) {
            mView.setAmbient(it)
            mView.showRecommendWheel(it)
        }
    }

    fun getUnreadMsgCount() {
        if (!SharedPreferencesUtils.isLogin()) return
        // ChatModel answers on the main thread.
        ChatModel.getInstance().getUnreadMsgCount { mView.setUnreadMsgCount(it) }
    }

    fun refreshToken() {
        if (SharedPreferencesUtils.isLogin()) mModel.refreshToken()
    }

    fun checkAppUpdate() {
        mModel.checkAppUpdate { title, contents, url ->
            mView.showUpdate(title, contents, url)
        }
    }

    fun hide() {
        mModel.hide { isSuccess, msg ->
            mView.showToast(msg, if (isSuccess) PushToast.TYPE_INFO else PushToast.TYPE_ERROR)
        }
    }

    /**
     * On success the LOGOUT broadcast goes out as on an expired session, and the bottom view
     * closes.
     */
    fun logout() {
        mModel.logout { isSuccess, msg ->
            if (isSuccess) {
                LocalBroadcastManager.getInstance(App.instance()).sendBroadcast(Intent(BroadcastConstants.LOGOUT))
                mView.closeBottomView()
                mView.showToast(msg, PushToast.TYPE_INFO)
            } else {
                mView.showToast(msg, PushToast.TYPE_ERROR)
            }
        }
    }

    fun cancelCallUp(id: Long) {
        mModel.cancelCallUp(id) { isSuccess, msg ->
            if (isSuccess) {
                mView.closeBottomView()
                mView.getNearData()
                mView.showToast(msg, PushToast.TYPE_INFO)
            } else {
                mView.showToast(msg, PushToast.TYPE_ERROR)
            }
        }
    }

    fun onActivityDestroy() {
        mModel.onActivityDestroy()
    }
}
