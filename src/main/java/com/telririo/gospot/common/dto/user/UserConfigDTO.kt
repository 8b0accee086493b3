/*
 * Holds a user's footprint settings; role and type default to -1.
 */
package com.telririo.gospot.common.dto.user

data class UserConfigDTO(
    val userId: Long,
    // 足迹选择角色
    var footprintRole:Int = -1,
    // 足迹选择类型
    var footprintType:Int = -1
)
