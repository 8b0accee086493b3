package com.telririo.gospot.home.adapter

/**
 * 地图主页菜单项类型
 */
enum class MenuItemType {
    /**
     * Carried in MenuData.type to mark which action a menu row stands for.
     */
    EDIT_CARD,// 编辑卡片资料
    HIDE,// 隐身设置
    LOGOUT,// 退出登录
    MORE,// 其它 enter
    CANCEL_CALL_UP // 取消召集
}
