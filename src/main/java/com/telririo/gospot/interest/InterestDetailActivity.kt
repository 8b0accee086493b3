/*
 * Shows one user's interest profile from intent extras (signature, AKA, round portrait) and asks
 * the presenter for statistics on that user, type and year. The presenter's view is attached in
 * onCreate before the request in onPostCreate, and the result comes back as an HTML string through
 * setStatData. The edit area is hidden when no user is logged in.
 */
package com.telririo.gospot.interest

import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.telririo.gospot.R
import com.telririo.gospot.common.util.ImageUtils
import com.telririo.gospot.common.util.SharedPreferencesUtils
import com.telririo.gospot.interest.presenter.InterestDetailPresenter
import com.telririo.gospot.interest.view.IInterestDetailView

class InterestDetailActivity : AppCompatActivity(), IInterestDetailView {

    /**
     * Filled from intent extras in onCreate; missing numeric keys read as 0 and missing strings as
     * empty.
     */
    private var userId = -1L
    private var typeId = 0
    private var year = -1
    private var signature = ""
    private var portrait = ""
    private var aka = ""
    private val mPresenter = InterestDetailPresenter()
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_interest_detail)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        intent.extras.also {
            aka = it!!.getString("aka", "")
            signature = it.getString("signature", "")
            portrait = it.getString("portrait", "")
            userId = it.getLong("userId")
            typeId = it.getInt("typeId")
            year = it.getInt("year")
        }

        // Must be set before getInterestStat runs so the presenter has a view to deliver
        // setStatData to.
        mPresenter.mView = this
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        val sig = findViewById<TextView>(R.id.interest_signature)
        sig.text = signature

        val akaView = findViewById<TextView>(R.id.interest_aka)
        akaView.text = "AKA $aka"

        // A blank portrait skips loading, leaving the image view as laid out; otherwise a 170 by
        // 170 image is requested and cropped to a circle.
        if (portrait.isNotBlank()) {
            Glide.with(this)
                .load(
                    ImageUtils.getPortraitUrl(
                        portrait,
                        170,
                        170
                    )
                )
                .circleCrop()
                .into(findViewById<ImageView>(R.id.interest_head))
        }

        // 未登录禁用编辑
        if (!SharedPreferencesUtils.isLogin()) {
            val relativeLayout = findViewById<RelativeLayout>(R.id.interest_edit)
            // INVISIBLE rather than GONE keeps the area's space in the layout.
            relativeLayout.visibility = View.INVISIBLE
        }

        mPresenter.getInterestStat(userId, typeId, year)
    }
    fun onCloseClick(view: View) {
        finish()
    }

    override fun setStatData(data: String) {
        val dataView =  findViewById<TextView>(R.id.interest_data)
        // The presenter's string is rendered as HTML in compact mode.
        dataView.text = Html.fromHtml(data,Html.FROM_HTML_MODE_COMPACT)
    }
}
