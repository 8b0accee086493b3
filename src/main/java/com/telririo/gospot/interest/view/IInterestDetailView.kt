/*
 * Receives the statistics string fetched by the detail presenter.
 */
package com.telririo.gospot.interest.view

interface IInterestDetailView {
    fun setStatData(data: String)
}
