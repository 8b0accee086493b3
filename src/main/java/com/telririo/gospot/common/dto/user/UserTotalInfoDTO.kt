/*
 * Bundles one user's interest and badge lists under a single user id.
 */
package com.telririo.gospot.common.dto.user

import java.util.ArrayList

data class UserTotalInfoDTO(
    val userId: Long,
    val interests: ArrayList<UserInterestDTO>, // 兴趣
    val badges: ArrayList<UserBadgeDTO> // 勋章
)
