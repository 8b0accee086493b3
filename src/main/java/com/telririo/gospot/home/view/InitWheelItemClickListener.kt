/*
 * Turns taps on the bottom panel's wheel into navigation or panel changes. A tap on the already
 * selected item branches on its WheelItemType: it opens an activity through NavUtils, starts a
 * chat, uploads a footprint or pushes a new wheel mode onto the BottomView. The branches read the
 * view's wheel type, its presenter's building, city and call-up state, the stored login and user
 * config, and either the tapped item's data or the data attached to the whole wheel.
 */
package com.telririo.gospot.home.view

import android.os.Bundle
import com.orhanobut.logger.Logger
import com.telririo.gospot.R
import com.telririo.gospot.account.EditUserInfoActivity
import com.telririo.gospot.callup.CallUpActivity
import com.telririo.gospot.callup.CallUpPostActivity
import com.telririo.gospot.common.dto.FootprintDTO
import com.telririo.gospot.common.dto.callup.NearbyActivityDTO
import com.telririo.gospot.common.dto.user.UserInterestDTO
import com.telririo.gospot.common.util.NavUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.common.view.PushToast
import com.telririo.gospot.home.CityPostActivity
import com.telririo.gospot.home.adapter.WheelItemType
import com.telririo.gospot.home.view.wheelView.WheelView
import com.telririo.gospot.interest.EditInterestActivity

internal class InitWheelItemClickListener(private val bottomView: BottomView) : WheelView.OnWheelItemClickListener {

    override fun onWheelItemClick(view: WheelView, position: Int, isSelected: Boolean) {
        Logger.d("on wheel item click,pos:$position, isSelected:$isSelected")

        // The first tap only moves the selection to this item; the action needs a second tap on
        // the selected item.
        if (!isSelected) {
            view.setSelected(position)
            return
        }
        val item = view.adapter!!.getItem(position)

        when (item.type) {
            WheelItemType.USER -> {
                // In MINE mode the user item opens profile editing; otherwise it opens a chat with
                // the footprint held as the wheel's own data, not the item's.
                if (bottomView.mWheelType == WheelType.MINE) {
                    NavUtils.goActivity(bottomView.context, EditUserInfoActivity::class.java)
                } else {
                    bottomView.goChat(bottomView.findViewById<WheelView>(R.id.wheelView).mData as FootprintDTO)
                }
            }

            WheelItemType.ADD_INTEREST -> NavUtils.goActivity(bottomView.context, EditInterestActivity::class.java)

            // Only MINE mode reacts; the interest id must be non-null or the !! throws, and it is
            // passed under the key "id".
            WheelItemType.INTEREST -> if (bottomView.mWheelType == WheelType.MINE) {
                val dto = item.data as UserInterestDTO
                val bundle = Bundle()
                bundle.putInt("id", dto.id!!)
                NavUtils.goActivity(bottomView.context, EditInterestActivity::class.java, bundle)
            }

            WheelItemType.TRACE -> {//添加足迹
                // Footprints require login; a logged-out user is sent to login and nothing is
                // uploaded.
                if (!SharedPreferencesUtils.isLogin()) {
                    NavUtils.goLogin(bottomView.context)
                    return
                }
                val config = SharedPreferencesUtils.getUserConfig()
                // A missing config or a negative footprintRole first shows the config window,
                // whose callback does the upload; otherwise the upload starts at once.
                if (config == null || config.footprintRole < 0) {
                    bottomView.showFootprintConfigWindow { bottomView.uploadFootprint() }
                } else {
                    bottomView.uploadFootprint()
                }
            }

            WheelItemType.LAUNCH_CALLUP -> {//发起活动
                val building = bottomView.presenter.getBuilding()

                // The checks run in order: a building still equal to the locating placeholder, a
                // blank building, then an existing call-up; each shows a toast and stops.
                if (building == "定位中...") {
                    PushToast.INSTANCE.showInfo("定位中，请稍候")
                    return
                }
                if (building.isBlank()) {
                    PushToast.INSTANCE.showError("定位失败，请重新选择位置")
                    return
                }

                if (!bottomView.presenter.canCallUp()) {
                    PushToast.INSTANCE.showError("你已发起了一个召集")
                    return
                }

                val bundle = Bundle()
                bundle.putString("building", building)
                NavUtils.goActivity(bottomView.context, CallUpActivity::class.java, bundle)
            }

            WheelItemType.AMBIENT -> {
                val bundle = Bundle()
                bundle.putString("city", bottomView.presenter.getCity())
                NavUtils.goActivity(bottomView.context, CityPostActivity::class.java, bundle)
            }

            WheelItemType.CALL_UP_CHAT -> {//进应援贴
                val bundle = Bundle()
                // Reads the call-up from the wheel's attached data, not the tapped item, and
                // passes its id and theme.
                val dto = bottomView.findViewById<WheelView>(R.id.wheelView).mData as NearbyActivityDTO
                bundle.putLong("id", dto.id)
                bundle.putString("theme", dto.theme)
                NavUtils.goActivity(bottomView.context, CallUpPostActivity::class.java, bundle)
            }

            WheelItemType.FOOTPRINT, WheelItemType.CALL_UP_OWNER -> {
                bottomView.goChat(item.data as FootprintDTO)
            }

            WheelItemType.CALL_UP -> {
                val dto = item.data as NearbyActivityDTO
                // The call-up's creator gets the CALL_UP_OWNER wheel and anyone else gets CALL_UP;
                // both push the same item data.
                if (dto.userId == SharedPreferencesUtils.getUserId()) {
                    bottomView.push(WheelType.CALL_UP_OWNER, item.data)
                } else {
                    bottomView.push(WheelType.CALL_UP, item.data)
                }
            }

            else -> {
            }
        }
    }
}
