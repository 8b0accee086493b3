/*
 * The edit presenter uses this contract to show typed toasts and to close the screen.
 */
package com.telririo.gospot.interest.view

interface IEditInterestView {
    fun close()
    fun showToast(msg: String?, type: Int)
}
