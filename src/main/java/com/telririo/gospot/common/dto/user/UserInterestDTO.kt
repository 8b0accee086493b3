/*
 * Carries one user interest record: role, type and year tied to a user.
 */
package com.telririo.gospot.common.dto.user

import java.util.Date

data class UserInterestDTO(
    var id: Int? = null,
    val userId: Long,
    var role: Int,
    var typeId: Int,
    var year: Int,
    val createTime: Date? = null
)
