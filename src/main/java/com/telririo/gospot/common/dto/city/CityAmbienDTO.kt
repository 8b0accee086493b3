package com.telririo.gospot.common.dto.city

/**
 * 城市风土对象
 */
data class CityAmbienDTO(
    // 城市名
    var city: String,
    // 超越城市数
    val exceeding: Int,
    // 头顶增长数
    val grow: Int,
    // 城市的经纬度
    var lng: Double,
    var lat: Double
)
