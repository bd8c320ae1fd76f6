// Stand-in for Umeng U-Verify's auth page configuration, not served. The page is never shown
// (the service reports unavailable), so the builder only accepts the settings callers make.
package com.umeng.umverify.view

import android.graphics.drawable.Drawable
import android.widget.ImageView

class UMAuthUIConfig private constructor() {
    class Builder {
        fun setAuthPageActIn(enter: String, exit: String) = this
        fun setAuthPageActOut(enter: String, exit: String) = this
        fun setNavHidden(hidden: Boolean) = this
        fun setStatusBarHidden(hidden: Boolean) = this
        fun setSwitchAccHidden(hidden: Boolean) = this
        fun setSwitchAccText(text: String) = this
        fun setNavText(text: String) = this
        fun setNavTextColor(color: Int) = this
        fun setNavColor(color: Int) = this
        fun setLogoHidden(hidden: Boolean) = this
        fun setLogoImgPath(path: String) = this
        fun setLogoScaleType(scaleType: ImageView.ScaleType) = this
        fun setNumberColor(color: Int) = this
        fun setSloganTextColor(color: Int) = this
        fun setLogBtnText(text: String) = this
        fun setLogBtnTextColor(color: Int) = this
        fun setPrivacyBefore(text: String) = this
        fun setPrivacyEnd(text: String) = this
        fun setAppPrivacyColor(base: Int, link: Int) = this
        fun setPrivacyState(checked: Boolean) = this
        fun setAppPrivacyOne(name: String, url: String) = this
        fun setAppPrivacyTwo(name: String, url: String) = this
        fun setStatusBarColor(color: Int) = this
        fun setPageBackgroundDrawable(drawable: Drawable?) = this
        fun setUncheckedImgDrawable(drawable: Drawable?) = this
        fun setCheckedImgDrawable(drawable: Drawable?) = this
        fun create(): UMAuthUIConfig = UMAuthUIConfig()
    }
}
