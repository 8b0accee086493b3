package com.telririo.gospot.common.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import com.telririo.gospot.App
import com.telririo.gospot.chat.model.ChatModel

class NetworkUtils {

    companion object {
        /**
         * When a network comes back after being lost, the chat connection is restored; otherwise
         * that happens only on the next return to the foreground.
         */
        fun monitorNetwork() {
            val manager = App.instance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                private var mLost = false

                override fun onLost(network: Network) {
                    mLost = true
                }

                override fun onAvailable(network: Network) {
                    if (mLost) ChatModel.getInstance().connect()
                    mLost = false
                }
            }, Handler(Looper.getMainLooper()))
        }
    }
}
