/*
 * Handles taps on the home menu list. Row 0 folds or unfolds the menu through the activity's
 * adapter. Any other row is dispatched on its item type to open the card editor, hide footprints,
 * log out or cancel a call-up. Hiding and cancelling pass through confirmation dialogs before the
 * activity's presenter is called. Cancelling reads the call-up id from the data currently held by
 * the wheel view inside the bottom view.
 */
package com.telririo.gospot.home

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import com.telririo.gospot.R
import com.telririo.gospot.account.EditUserInfoActivity
import com.telririo.gospot.common.dto.callup.NearbyActivityDTO
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.home.adapter.MenuItemType
import com.telririo.gospot.home.view.BottomView
import com.telririo.gospot.home.view.wheelView.WheelView

class MenuItemClickListener(private val activity: HomeActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position == 0) {
            // 折叠与展开
            activity.mMenuAdapter.toggleState()
        } else {
            // The non-null assertion means every row past the header must map to an adapter item;
            // a missing item throws here.
            val data = activity.mMenuAdapter.getItem(position)!!
            // Item types without a case below fall into the empty else branch, so tapping them
            // does nothing.
            when (data.type) {
                MenuItemType.EDIT_CARD -> {
                    // 编辑名片
                    val intent = Intent(activity, EditUserInfoActivity::class.java)
                    activity.startActivity(intent)
                }
                MenuItemType.HIDE -> {
                    // 隐藏足迹
                    if (SharedPreferencesUtils.getUserInfo()?.hide != 1) {
                        // Hiding asks first; unhiding (hide 1) is done at once.
                        AlertDialog.Builder(activity)
                            .setTitle("隐藏足迹")
                            .setMessage("隐藏后地图上将看不到你的足迹")
                            .setPositiveButton("确定") { _, _ ->
                                activity.presenter.hide()
                            }
                            .setNegativeButton("取消") { _, _ -> }
                            .create()
                            .show()
                    } else activity.presenter.hide()
                }
                MenuItemType.LOGOUT -> {
                    // 退出登录
                    activity.presenter.logout()
                }
                MenuItemType.CANCEL_CALL_UP -> {
                    // 取消召集
                    AlertDialog.Builder(activity)
                        .setTitle("取消召集")
                        .setMessage("确定取消召集吗？")
                        .setPositiveButton("确定") { _, _ ->
                            val wheelView = activity.findViewById<BottomView>(R.id.bottomView)
                                .findViewById<WheelView>(R.id.wheelView)
                            // The cast assumes the wheel currently holds a NearbyActivityDTO. Any
                            // other data throws a ClassCastException only when the user confirms,
                            // not when the dialog opens.
                            val callUp = wheelView.mData as NearbyActivityDTO
                            activity.presenter.cancelCallUp(callUp.id)
                        }
                        .setNegativeButton("关闭") { _, _ -> }
                        .create()
                        .show()
                }
                else -> {}
            }
        }
    }
}
