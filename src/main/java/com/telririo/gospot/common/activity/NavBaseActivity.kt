package com.telririo.gospot.common.activity

/**
 * Base of the screens with the text nav bar (nav_tv_title, nav_bt_save): IconNavBaseActivity's
 * back and save clicks.
 */
open class NavBaseActivity : IconNavBaseActivity()
