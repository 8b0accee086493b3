/*
 * Asks InterestModel for a user's statistics for one type and year, and passes the returned string
 * to the view.
 */
package com.telririo.gospot.interest.presenter

import com.telririo.gospot.interest.model.InterestModel
import com.telririo.gospot.interest.view.IInterestDetailView

class InterestDetailPresenter {
    /**
     * Must be set before the model's callback runs, or the lateinit access throws.
     */
    lateinit var mView: IInterestDetailView
    private val mModel = InterestModel.INSTANCE

    fun getInterestStat(userId: Long, type: Int, year: Int) {
        mModel.getInterestStat(userId, type, year) {
            mView.setStatData(it)
        }
    }
}
