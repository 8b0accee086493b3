package com.telririo.gospot.common.dto.city

/**
 * 关于城市的数据
 */
data class CityDataDTO(
    // 超越城市数
    val exceeding: Int,
    // 头顶增长数
    val grow: Int,
    // 当前城市活动数
    val activityCount: Int,
    // 活动进步数
    val activityProgress: Int,
    // 公共空间数
    val publicStudioCount: Int,
    // 公共空间进步值
    val studioProgress: Int
)
