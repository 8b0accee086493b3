/*
 * Declares an app-level Glide module that overrides nothing from AppGlideModule.
 */
package com.telririo.gospot.common.util

import com.bumptech.glide.module.AppGlideModule

class MyAppGlideModule : AppGlideModule()
