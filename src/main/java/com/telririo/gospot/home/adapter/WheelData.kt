/*
 * Holds one wheel entry: its type, icon sources, text, title and an untyped payload.
 */
package com.telririo.gospot.home.adapter

data class WheelData(
    val type: WheelItemType,
    val iconRes: Int? = null,
    val iconResSelected: Int? = null,
    var icon: String? = null,
    val text: String? = null,
    val title: String? = null,
    var data: Any? = null
) {
}
