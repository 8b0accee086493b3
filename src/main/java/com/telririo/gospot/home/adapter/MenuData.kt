/*
 * Holds one menu row: an optional image resource, a label and an action type.
 */
package com.telririo.gospot.home.adapter

data class MenuData(val img: Int?, val text: String, val type: MenuItemType)
