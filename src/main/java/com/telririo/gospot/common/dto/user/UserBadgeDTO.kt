/*
 * Carries one badge held by a user; only rank is mutable.
 */
package com.telririo.gospot.common.dto.user

data class UserBadgeDTO(
    val id:Int,
    val userId:Long,
    val name:String,
    val badgeId:Int,
    val state:Byte,
    var rank:Int

)
