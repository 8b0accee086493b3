/*
 * Contract for a login screen that can toast a message and close itself.
 */
package com.telririo.gospot.account.view

interface ILoginView {
    fun showToast(msg: String, type: Int)
    fun close()
}
