/*
 * Bundles user id, token, profile, interests, badges and config into one value.
 */
package com.telririo.gospot.common.dto.user

data class LoginDto(
    val userId:Long,
    val token:String,
    val userInfo:UserInfoDTO,
    val interests:List<UserInterestDTO>,
    val badges:List<UserBadgeDTO>,
    val userConfig:UserConfigDTO
)
