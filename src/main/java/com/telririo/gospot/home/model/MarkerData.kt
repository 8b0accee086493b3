/*
 * Pairs a marker type with a temporary flag and an optional untyped payload.
 */
package com.telririo.gospot.home.model

import com.telririo.gospot.home.view.MarkerType

data class MarkerData(
    val type: MarkerType,
    val isTemp: Boolean = false,
    val data: Any? = null) {
}
