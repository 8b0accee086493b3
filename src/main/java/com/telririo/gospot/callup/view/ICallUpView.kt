/*
 * Single callback that lets a caller ask the view to close itself.
 */
package com.telririo.gospot.callup.view

interface ICallUpView {

    fun close()
}
