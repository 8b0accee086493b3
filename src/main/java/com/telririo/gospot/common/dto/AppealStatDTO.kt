/*
 * Immutable record of four integers: activity count, appeal, and a progress value for each.
 */
package com.telririo.gospot.common.dto

data class AppealStatDTO(
    val activityCount: Int,
    val activityProgress: Int,
    val appeal: Int,
    val appealProgress: Int
)
