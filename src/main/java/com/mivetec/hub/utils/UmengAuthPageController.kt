/*
 * Sets up the one-click phone login authorization page of the UMVerify SDK and reacts to the
 * user's actions on it. applyAuthPageUI runs the whole sequence: it removes earlier custom
 * layouts, builds and applies a themed UI config, turns back handling on again, registers a custom
 * layout with its own back button and third-party login icons, and installs one click listener
 * that handles protocol links, checkbox toggles, login taps and back events. The three volatile
 * fields hold state shared between these SDK callbacks and the public methods: the privacy
 * checkbox mirror, a one-shot flag that suppresses the next cancel error, and a throttle
 * timestamp. SDK methods that may not exist are called through reflection, and any failure there
 * is swallowed or only logged.
 */
package com.mivetec.hub.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.conpenont.PrivacyAgreementBlockDialog
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMAuthUIControlClickListener
import com.umeng.umverify.view.UMAbstractPnsViewDelegate
import com.umeng.umverify.view.UMAuthRegisterXmlConfig
import com.umeng.umverify.view.UMAuthUIConfig
import org.json.JSONObject
import java.util.Locale

/**
 * The callbacks link the page to its owner. onNeedOtherLogin receives a tag such as "icon_phone",
 * "icon_wechat" or "icon_qq". onReleaseRequested is called only after the phone icon.
 * resolveAppDarkTheme picks the light or dark palette for each applyAuthPageUI call.
 */
internal class UmengAuthPageController(
    private val onNeedOtherLogin: (methodName: String) -> Unit,
    private val onReleaseRequested: () -> Unit,
    private val resolveAppDarkTheme: (Activity) -> Boolean,
) {
    companion object {
        /**
         * Every log line in this class is written under this tag string.
         */
        private const val TAG = "UmengOneClickManager"
    }

    /**
     * Set to true just before the page is closed, by the custom header back button or by UI codes
     * 700000/700001. It stays true until consumeSuppressNextUserCancelError reads it.
     */
    @Volatile
    private var suppressNextUserCancelError: Boolean = false

    /**
     * Local mirror of the privacy checkbox. applyAuthPageUI resets it to false, matching
     * setPrivacyState(false). It is then updated from event JSON, from SDK queries in
     * isAuthPageCheckboxChecked, and set to true when the user agrees in the block dialog.
     */
    @Volatile
    private var authPagePrivacyChecked: Boolean = false

    /**
     * elapsedRealtime value from the last time repeated unchecked toggle events let the block
     * dialog through. The start value 0 lets the first such event pass once the device has been up
     * 600 ms or more.
     */
    @Volatile
    private var lastUncheckedBlockedDialogAtMs: Long = 0L

    /**
     * Read-and-clear: after one set, the first call returns true and resets the flag, and later
     * calls return false until the page is closed again through one of the paths that set it.
     */
    fun consumeSuppressNextUserCancelError(): Boolean {
        if (!suppressNextUserCancelError) return false
        suppressNextUserCancelError = false
        return true
    }

    /**
     * Each SDK call gets its own runCatching, so a failure in closeAuthPageReturnBack is logged
     * and userControlAuthPageCancel is still attempted. applyAuthPageUI calls this again after
     * setAuthUIConfig.
     */
    fun ensureAuthPageBackEnabled(helper: UMVerifyHelper) {
        runCatching {
            helper.closeAuthPageReturnBack(true)
            AppLogUtils.d(TAG, "[TRACE][AUTH_BACK_ENABLED] closeAuthPageReturnBack=true")
        }.onFailure {
            AppLogUtils.w(TAG, "[TRACE][AUTH_BACK_ENABLE_FAIL] closeAuthPageReturnBack: ${it.message}")
        }
        runCatching {
            helper.userControlAuthPageCancel()
            AppLogUtils.d(TAG, "[TRACE][AUTH_BACK_ENABLED] userControlAuthPageCancel called")
        }.onFailure {
            AppLogUtils.w(TAG, "[TRACE][AUTH_BACK_ENABLE_FAIL] userControlAuthPageCancel: ${it.message}")
        }
    }

    fun applyAuthPageUI(
        helper: UMVerifyHelper,
        activity: Activity,
        options: UmengOneClickManager.AuthPageUiOptions,
        onUiEvent: ((String) -> Unit)? = null
    ) {
        // Removes custom layouts registered by an earlier call, so that addAuthRegisterXmlConfig
        // below does not add a second copy of the layout to the page.
        clearAuthRegisterConfigsSafe(helper)
        // Closes any block dialog left over from a previous page before the new one is configured.
        PrivacyAgreementBlockDialog.dismiss()
        expandAuthPageCheckedScopeSafe(helper, options.expandAuthPageCheckedScope)
        // The palette is chosen once per call and captured by the layout delegate and the
        // drawables. A theme change only shows after applyAuthPageUI is called again.
        val isDarkMode = resolveAppDarkTheme(activity)
        val navBgColor = if (isDarkMode) 0xFF111827.toInt() else 0xFFFFFFFF.toInt()
        val footerTextStrongColor = if (isDarkMode) 0xFFF3F4F6.toInt() else 0xFF111827.toInt()
        val footerTextMutedColor = if (isDarkMode) 0xFF9CA3AF.toInt() else 0xFF6B7280.toInt()
        val privacyTextColor = if (isDarkMode) 0xFF9CA3AF.toInt() else 0xFF6B7280.toInt()
        val linkBlueColorSecond = if (isDarkMode) 0xFF60A5FA.toInt() else 0xFF2563EB.toInt()
        val statusBarColor = if (isDarkMode) 0xFF111827.toInt() else 0xFFFFFFFF.toInt()

        // Setters called through the setBuilder* helpers are skipped without error when this
        // builder lacks that method or signature. Direct calls depend on the builder having them.
        val uiConfig = UMAuthUIConfig.Builder().apply {
            // 授权页进出场动画
            setAuthPageActIn("slide_up_in", "anim_stay")
            setAuthPageActOut("anim_stay", "slide_down_out")

            // 隐藏 SDK 自带导航栏
            setNavHidden(true)
            setStatusBarHidden(false)
            setSwitchAccHidden(true)
            setSwitchAccText("1")
            // The light flag is passed as the inverse of dark mode.
            setBuilderBoolean(this, "setLightColor", !isDarkMode)
            // Blank option strings fall back to string resources here and for the login button and
            // the privacy prefix.
            setNavText(options.navTitle.ifBlank { activity.getString(R.string.login_or_register) })
            setNavTextColor(0xFFFFFFFF.toInt())
            setNavColor(navBgColor)

            // 顶部 Logo
            setLogoHidden(!options.showLogo)
            // setBuilderDrawable returns early when the drawable can't be resolved, so the SDK
            // default logo stays in that case.
            setBuilderDrawable(this, "setLogoImgDrawable", createDrawableFromName(activity, "ic_logo"))
            setLogoImgPath(R.drawable.ic_logo.toString())
            setLogoScaleType(ImageView.ScaleType.CENTER_INSIDE)
            setBuilderInt(this, "setLogoWidth", 96)
            setBuilderInt(this, "setLogoHeight", 96)
            setBuilderInt(this, "setLogoOffsetY", 84)

            // 手机号码
            setNumberColor(footerTextStrongColor)
            setBuilderInt(this, "setNumFieldOffsetY", 314)

            // 副标题
            setSloganTextColor(footerTextMutedColor)
            // A single space is passed as the slogan. The visible subtitle text is set on
            // tvCustomSlogan in the custom layout.
            setBuilderString(this, "setSloganText", " ")

            // 登录按钮
            setLogBtnText(options.loginButtonText.ifBlank { activity.getString(R.string.login_button) })
            setLogBtnTextColor(Color.White.toArgb())
            setBuilderDrawable(this, "setLogBtnBackgroundDrawable", createDrawableFromName(activity, "bg_btn_login_selector"))
            setBuilderInt(this, "setLogBtnOffsetY", 410)
            setBuilderInt(this, "setLogBtnHeight", 44)
            // 点击登录按钮时隐藏 SDK 提示（改由应用内对话框处理）
            setBuilderBoolean(this, "setLogBtnToastHidden", true)

            // 底部协议文案
            setPrivacyBefore(options.privacyPrefix.ifBlank { activity.getString(R.string.privacy_agreement_prefix) })
            setPrivacyEnd(options.privacySuffix)
            setAppPrivacyColor(privacyTextColor, linkBlueColorSecond)
            // Connector words placed between the agreement titles, passed as one String array by
            // reflection.
            setBuilderStringArray(this, "setPrivacyConectTexts", arrayOf("和", "以及"))
            setBuilderInt(this, "setPrivacyOperatorIndex", 2)
            setBuilderString(this, "setVendorPrivacyPrefix", "《")
            setBuilderString(this, "setVendorPrivacySuffix", "》")
            setBuilderString(this, "setProtocolAction", "11")
            // A screenHeightDp of 0 or less falls back to 812.
            val screenHeightDp = activity.resources.configuration.screenHeightDp.takeIf { it > 0 } ?: 812
            // 协议区纵向位置按屏高计算
            val computedPrivacyOffsetY = (screenHeightDp - 150).coerceAtMost(screenHeightDp - 24)
            AppLogUtils.d(TAG, "[TRACE][AUTH_LAYOUT] computedPrivacyOffsetY=$computedPrivacyOffsetY, screenHeightDp=$screenHeightDp")
            setBuilderInt(this, "setPrivacyOffsetY", computedPrivacyOffsetY)
            // The checkbox always starts unchecked on a re-applied page, and the local mirror is
            // reset on the next line so both agree.
            setPrivacyState(false)
            authPagePrivacyChecked = false
            // 根据系统语言选择个人信息保护政策和用户协议 URL
            val isZh = Locale.getDefault().language == "zh"
            val privacyPolicyUrl = if (isZh) {
                "https://www.nimbus.example/legal/privacy-policy-zh.html"
            } else {
                "https://www.nimbus.example/legal/privacy-policy-en.html"
            }
            val userAgreementUrl = if (isZh) {
                "https://www.nimbus.example/legal/user-agreement-zh.html"
            } else {
                "https://www.nimbus.example/legal/user-agreement-en.html"
            }
            setAppPrivacyOne(activity.getString(R.string.user_agreement_title), userAgreementUrl)
            setAppPrivacyTwo(activity.getString(R.string.privacy_policy_title), privacyPolicyUrl)

            // 状态栏和页面背景
            setStatusBarColor(statusBarColor)
            setPageBackgroundDrawable(
                createDrawableFromName(
                    activity,
                    if (isDarkMode) "um_auth_page_bg_dark" else "um_auth_page_bg_light"
                )
            )
            // The unchecked ring is drawn in code in the theme's stroke color. The checked icon
            // comes from the con_icon_selected special case in createDrawableFromName.
            val uncheckedDrawable = createAuthUncheckedDrawable(activity, isDarkMode)
            val checkedDrawable = createDrawableFromName(activity, "con_icon_selected")
            setUncheckedImgDrawable(uncheckedDrawable)
            setCheckedImgDrawable(checkedDrawable)
        }.create()

        // The config is applied before back handling is turned back on and before the custom
        // layout is registered.
        helper.setAuthUIConfig(uiConfig)
        // 重新应用 UI 后再次开启返回键能力
        ensureAuthPageBackEnabled(helper)

        // 自定义布局：通过 AuthRegisterXmlConfig + UMAbstractPnsViewDelegate 在 AuthPage 里接管关闭按钮
        val easeActivity = activity
        try {
            // If registering the custom layout throws, the error is only logged. The page then
            // shows with the SDK config alone and without the custom back button or icons.
            helper.addAuthRegisterXmlConfig(
                UMAuthRegisterXmlConfig.Builder()
                    .setLayout(R.layout.custom_verify_login, object : UMAbstractPnsViewDelegate() {
                        override fun onViewCreated(view: View?) {
                            // A null view means there is nothing to bind, so none of the layout
                            // changes or listeners below are applied.
                            if (view == null) return
                            // 顶部返回按钮：点击直接退出授权页
                            val headerBackBtn = view.findViewById<View>(R.id.ivAuthBack)
                            // The suppress flag is set before quitLoginPage, so the cancel error
                            // the SDK reports for this close can be dropped by
                            // consumeSuppressNextUserCancelError. Errors from hideLoginLoading are
                            // ignored.
                            headerBackBtn?.setOnClickListener {
                                // 标记忽略下一次用户取消回调
                                suppressNextUserCancelError = true
                                helper.quitLoginPage()
                                try {
                                    helper.hideLoginLoading()
                                } catch (_: Throwable) {
                                    // ignore
                                }
                            }
                            // 返回键：尺寸、间距与着色
                            headerBackBtn?.let { backView ->
                                val lp = backView.layoutParams
                                // The button is only resized when its params support margins.
                                // Example at density 3.0: 48 dp becomes 144 px square, with 48 px
                                // left margin and 144 px top margin.
                                if (lp is ViewGroup.MarginLayoutParams) {
                                    val density = easeActivity.resources.displayMetrics.density
                                    val reuse = (48 * density).toInt()
                                    lp.width = reuse
                                    lp.height = reuse
                                    // dp -> px
                                    lp.leftMargin = (16 * density).toInt()
                                    lp.topMargin = (48 * density).toInt()
                                    backView.layoutParams = lp
                                }
                                (backView as? ImageView)?.let { iv ->
                                    iv.setImageDrawable(
                                        createDrawableFromName(
                                            easeActivity,
                                            "nav_icon_back_dark"
                                        )
                                    )
                                    val tintColor = if (isDarkMode) 0xFFFFFFFF.toInt() else 0xFF141414.toInt()
                                    iv.imageTintList = ColorStateList.valueOf(tintColor)
                                }
                            }
                            // Logo 文案 24sp
                            val logoMarkView = view.findViewById<TextView>(R.id.tvLogoMark)
                            logoMarkView?.let { iv ->
                                iv.text = "Nimbus"
                                iv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                                iv.setTextColor(if (isDarkMode) 0xFFFAFCFF.toInt() else 0xFF141414.toInt())
                                val lp = iv.layoutParams
                                if (lp is ViewGroup.MarginLayoutParams) {
                                    val density = easeActivity.resources.displayMetrics.density
                                    // Values are in dp converted with the screen density. Int
                                    // truncation drops fractional pixels, for example 244 dp at
                                    // density 2.625 gives 640 px.
                                    lp.topMargin = (244 * density).toInt()
                                    iv.layoutParams = lp
                                }
                            }
                            // Logo 下方提示文案
                            val customSloganView = view.findViewById<TextView>(R.id.tvCustomSlogan)
                            customSloganView?.let { iv ->
                                iv.text = easeActivity.getString(R.string.unregistered_auto_login)
                                iv.setTextColor(if (isDarkMode) 0xFFD7E0EA.toInt() else 0x99141414.toInt())
                                val lp = iv.layoutParams
                                if (lp is ViewGroup.MarginLayoutParams) {
                                    val density = easeActivity.resources.displayMetrics.density
                                    // The same 410 dp as the setLogBtnOffsetY value passed to the
                                    // builder.
                                    lp.topMargin = (410 * density).toInt()
                                    iv.layoutParams = lp
                                }
                            }
                            // 其它登录方式 文案颜色
                            val otherTipView = view.findViewById<TextView>(R.id.other_tip)
                            otherTipView?.setTextColor(if (isDarkMode) 0xFFD7E0EA.toInt() else 0xFF141414.toInt())

                            // 第三方图标：统一 40x40、取消 padding
                            val thirdPartySizePx = (40 * easeActivity.resources.displayMetrics.density).toInt()
                            val thirdPartyIconIds = listOf(R.id.ivPhone, R.id.ivWechat, R.id.ivQQ)
                            thirdPartyIconIds.forEach { id ->
                                view.findViewById<View>(id)?.let { btn ->
                                    btn.layoutParams?.let { lp ->
                                        lp.width = thirdPartySizePx
                                        lp.height = thirdPartySizePx
                                        btn.layoutParams = lp
                                    }
                                    (btn as? ImageView)?.apply {
                                        setPadding(0, 0, 0, 0)
                                        scaleType = ImageView.ScaleType.FIT_CENTER
                                    }
                                }
                            }

                            // QQ 图标底边距
                            view.findViewById<View>(R.id.ivQQ)?.let { qqView ->
                                val lp = qqView.layoutParams
                                if (lp is ViewGroup.MarginLayoutParams) {
                                    lp.bottomMargin = (130 * easeActivity.resources.displayMetrics.density).toInt()
                                    qqView.layoutParams = lp
                                }
                            }
                            // Runs after sizing so the themed drawables are laid into the final 40
                            // dp boxes.
                            applyThemedOtherLoginIcons(view, easeActivity, isDarkMode)
                            // Logging only: the positions are read in a posted runnable after
                            // layout.
                            logAuthPageAnchorPositions(view)

                            // 中国地区显示「其它登录方式」；非中国地区隐藏「其它登录方式」与所有第三方登录图标。
                            val isChinaRegion = runCatching {
                                val tm = easeActivity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                                val simCountry = tm?.simCountryIso?.lowercase(Locale.getDefault())
                                val networkCountry = tm?.networkCountryIso?.lowercase(Locale.getDefault())
                                simCountry == "cn" || networkCountry == "cn" ||
                                    Locale.getDefault().country.lowercase(Locale.getDefault()) == "cn"
                            }.getOrElse { Locale.getDefault().country.lowercase(Locale.getDefault()) == "cn" }
                            // GONE also removes the views from layout, so the space they used
                            // collapses.
                            if (!isChinaRegion) {
                                view.findViewById<View>(R.id.other_tip)?.visibility = View.GONE
                                view.findViewById<View>(R.id.ivPhone)?.visibility = View.GONE
                                view.findViewById<View>(R.id.ivWechat)?.visibility = View.GONE
                                view.findViewById<View>(R.id.ivQQ)?.visibility = View.GONE
                            }

                            fun logIconTap(which: String, clicked: View) {
                                AppLogUtils.d(
                                    TAG,
                                    "[TRACE][OTHER_LOGIN_TAP] which=$which id=${clicked.id} x=${clicked.x} y=${clicked.y} w=${clicked.width} h=${clicked.height}"
                                )
                            }
                            // The phone icon needs no checkbox check. It reports the tag and then
                            // asks the owner to release.
                            view.findViewById<View>(R.id.ivPhone)?.setOnClickListener { v ->
                                logIconTap("icon_phone", v)
                                onNeedOtherLogin("icon_phone")
                                onReleaseRequested()
                            }
                            view.findViewById<View>(R.id.ivWechat)?.setOnClickListener { v ->
                                logIconTap("icon_wechat", v)
                                // WeChat and QQ require agreement. isAuthPageCheckboxChecked
                                // prefers the SDK's own state and falls back to the local mirror.
                                // If not agreed, only a toast is shown and the owner is not
                                // notified.
                                if (!isAuthPageCheckboxChecked(helper)) {
                                    Toast.makeText(easeActivity, easeActivity.getString(R.string.please_agree_privacy_first), Toast.LENGTH_SHORT).show()
                                } else {
                                    onNeedOtherLogin("icon_wechat")
                                }
                            }
                            view.findViewById<View>(R.id.ivQQ)?.setOnClickListener { v ->
                                logIconTap("icon_qq", v)
                                if (!isAuthPageCheckboxChecked(helper)) {
                                    Toast.makeText(easeActivity, easeActivity.getString(R.string.please_agree_privacy_first), Toast.LENGTH_SHORT).show()
                                } else {
                                    onNeedOtherLogin("icon_qq")
                                }
                            }
                        }
                    })
                    .build()
            )
        } catch (e: Throwable) {
            AppLogUtils.w(TAG, "add custom auth xml failed: ${e.message}")
        }

        // 监听授权页相关 UI 事件，区分点击登录和返回，并对点击登录进行协议校验
        setAuthUiClickListenerSafe(helper, UMAuthUIControlClickListener { code, ctx, json ->
            // 先记录当前 code 和 json，方便分析 checkbox 状态来源
            AppLogUtils.d(TAG, "[TRACE][UI_CLICK] code=$code, json=$json")
            // Branches are tried in order and only the first match runs. The generic login check
            // is placed after the specific codes.
            when {
                code == "700004" -> {
                    val data = json ?: "{}"
                    // Missing json becomes "{}", and parse errors give an empty string. In both
                    // cases the branch logs a skip instead of opening a browser.
                    val url = runCatching { JSONObject(data).optString("url", "") }.getOrDefault("")
                    AppLogUtils.d(TAG, "[TRACE][PROTOCOL_CLICK] url=$url")
                    if (url.isNotBlank()) {
                        openWebUrl(activity, url)
                    } else {
                        AppLogUtils.w(TAG, "[TRACE][PROTOCOL_CLICK_SKIP] empty url, json=$json")
                    }
                }
                code == "700003" || code == "700002" -> {
                    val prevChecked = authPagePrivacyChecked
                    // The next state is the event's isChecked value. If the value is absent or the
                    // JSON is invalid, it is the inverse of the previous state. Example: prev
                    // false with {"isChecked":false} gives false. prev false with null json gives
                    // true.
                    val nextChecked = runCatching {
                        JSONObject(json ?: "{}").optBoolean("isChecked", !prevChecked)
                    }.getOrDefault(!prevChecked)
                    authPagePrivacyChecked = nextChecked
                    AppLogUtils.d(
                        TAG,
                        "[TRACE][CHECKBOX_TOGGLE] prev=$prevChecked now=$authPagePrivacyChecked, json=$json"
                    )
                    // 连续上报未勾选时视作登录点击并弹出协议弹窗（600ms 节流）
                    if (!prevChecked && !authPagePrivacyChecked) {
                        val now = SystemClock.elapsedRealtime()
                        // Example: last = 9700 and now = 10000 gives an elapsed time of 300 ms,
                        // which is under 600, so the event is only logged as throttled.
                        if (now - lastUncheckedBlockedDialogAtMs >= 600) {
                            lastUncheckedBlockedDialogAtMs = now
                            // The dialog is hosted on the Activity behind the callback context
                            // when one can be found. Otherwise the page's launching activity is
                            // used.
                            val hostActivity = unwrapActivity(ctx) ?: activity
                            AppLogUtils.d(
                                TAG,
                                "[TRACE][UNCHECKED_REPEAT_AS_LOGIN] host=${hostActivity.javaClass.simpleName} trigger=700002_false_repeat"
                            )
                            if (shouldShowPrivacyBlockedDialog()) {
                                showPrivacyBlockedDialog(helper, hostActivity, "700002_false_repeat")
                            }
                        } else {
                            AppLogUtils.d(
                                TAG,
                                "[TRACE][UNCHECKED_REPEAT_THROTTLED] elapsed=${now - lastUncheckedBlockedDialogAtMs}ms"
                            )
                        }
                    }
                }
                code == "700002" -> {
                    val checked = parseCheckedFromJson(json) ?: authPagePrivacyChecked
                    authPagePrivacyChecked = checked
                    AppLogUtils.d(
                        TAG,
                        "[TRACE][LOGIN_BTN] checkedFromEvent=$checked, sdkCheckedSnapshot=${queryAuthPageCheckboxChecked(helper)}, localState=$authPagePrivacyChecked, code=$code, json=$json"
                    )
                    if (!checked) {
                        val hostActivity = unwrapActivity(ctx) ?: activity
                        AppLogUtils.d(
                            TAG,
                            "[TRACE][LOGIN_BTN_BLOCK] triggerDialog=true host=${hostActivity.javaClass.simpleName} localChecked=$authPagePrivacyChecked"
                        )
                        if (shouldShowPrivacyBlockedDialog()) {
                            showPrivacyBlockedDialog(helper, hostActivity, code ?: "unknown")
                        }
                    } else {
                        AppLogUtils.d(
                            TAG,
                            "[TRACE][LOGIN_ALLOWED] privacy agreed, code=$code"
                        )
                    }
                }
                // Codes not handled above are matched by their payload. isChecked from the event
                // wins over the local mirror, and the mirror is only overwritten when the event
                // actually carries the key.
                isLoginButtonClickEvent(code, json) -> {
                    val checkedFromEvent = parseCheckedFromJson(json)
                    val checked = checkedFromEvent ?: authPagePrivacyChecked
                    if (checkedFromEvent != null) {
                        authPagePrivacyChecked = checkedFromEvent
                    }
                    AppLogUtils.d(
                        TAG,
                        "[TRACE][LOGIN_CLICK] checked=$checked, checkedFromEvent=$checkedFromEvent, sdkCheckedSnapshot=${queryAuthPageCheckboxChecked(helper)}, localState=$authPagePrivacyChecked, code=$code, json=$json"
                    )
                    if (!checked) {
                        val hostActivity = unwrapActivity(ctx) ?: activity
                        AppLogUtils.d(
                            TAG,
                            "[TRACE][LOGIN_FALLBACK_BLOCK] triggerDialog=true host=${hostActivity.javaClass.simpleName} localChecked=$authPagePrivacyChecked"
                        )
                        if (shouldShowPrivacyBlockedDialog()) {
                            showPrivacyBlockedDialog(helper, hostActivity, code ?: "unknown")
                        }
                    } else {
                        AppLogUtils.d(
                            TAG,
                            "[TRACE][LOGIN_ALLOWED] privacy agreed, code=$code"
                        )
                    }
                }
                // Same close sequence as the custom header back button, including setting the
                // suppress flag before quitLoginPage.
                code == "700000" || code == "700001" -> {
                    AppLogUtils.d(TAG, "[TRACE][AUTH_PAGE_BACK] code=$code, close auth page")
                    // 标记忽略下一次用户取消回调
                    suppressNextUserCancelError = true
                    helper.quitLoginPage()
                    try {
                        helper.hideLoginLoading()
                    } catch (_: Throwable) {
                        // ignore
                    }
                }
            }
            AppLogUtils.d(TAG, "[TRACE][UI_EVENT_FORWARD] code=$code")
            // Every event is forwarded after handling, with code and json joined without a
            // separator. A null json is written as "null", for example "700001null".
            onUiEvent?.invoke("$code$json")
        })
    }

    /**
     * Diagnostic only. It logs the WeChat icon and the privacy-related text views, with positions
     * taken relative to the root view's top on screen.
     */
    private fun logAuthPageAnchorPositions(root: View) {
        // Posted so the views have been measured and placed before their heights and locations are
        // read.
        root.post {
            val rootLocation = IntArray(2)
            root.getLocationOnScreen(rootLocation)
            val rootTop = rootLocation[1]
            root.findViewById<View>(R.id.ivWechat)?.let { wechat ->
                val loc = IntArray(2)
                wechat.getLocationOnScreen(loc)
                val top = loc[1] - rootTop
                AppLogUtils.d(
                    TAG,
                    "[TRACE][AUTH_LAYOUT] wechatTop=$top wechatBottom=${wechat.height + top} wechatHeight=${wechat.height}"
                )
            }
            // 协议相关文本视图
            val all = mutableListOf<TextView>()
            // Searches from the window's root view rather than from the custom layout, so text
            // views the SDK draws itself are included.
            collectTextViews(root.rootView, all)
            all.filter {
                val t = it.text?.toString().orEmpty()
                t.contains("已阅读并同意") || t.contains("用户协议") || t.contains("隐私政策")
            }.forEach {
                val loc = IntArray(2)
                it.getLocationOnScreen(loc)
                val top = loc[1] - rootTop
                val bottom = it.height + top
                AppLogUtils.d(
                    TAG,
                    "[TRACE][AUTH_LAYOUT] privacyCandidate text='${it.text}' top=$top bottom=$bottom h=${it.height}"
                )
            }
        }
    }

    /**
     * Depth-first pre-order walk: a TextView is added before any children are visited. Subclasses
     * of TextView, such as buttons, are collected too.
     */
    private fun collectTextViews(view: View, out: MutableList<TextView>) {
        if (view is TextView) out.add(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) collectTextViews(view.getChildAt(i), out)
        }
    }

    /**
     * Returns false for the codes handled by their own branches. For any other code it matches on
     * substrings of the raw payload, ignoring case.
     */
    private fun isLoginButtonClickEvent(code: String?, rawJson: String?): Boolean {
        // 协议链接、checkbox 与返回事件都不属于登录按钮点击
        if (code == "700004") return false
        if (code == "700003" || code == "700002" || code == "700000" || code == "700001") return false
        if (code == "700002" || code == "700000") return true
        // A null payload becomes an empty string, which matches nothing and yields false.
        val payload = rawJson.orEmpty()
        // Matches only this exact spelling with no spaces, so {"isChecked": false} (with a space)
        // does not trigger it.
        val uncheckedJsonTrigger = payload.contains("\"isChecked\":false", ignoreCase = true)
        val containsLogin = payload.contains("login", ignoreCase = true) ||
            payload.contains("登录", ignoreCase = true) ||
            payload.contains("一键", ignoreCase = true) ||
            payload.contains("authpage", ignoreCase = true)
        val matched = containsLogin || uncheckedJsonTrigger
        if (matched) {
            AppLogUtils.d(TAG, "[TRACE][LOGIN_CLICK_MATCH] code=$code, payload=$payload")
        }
        return matched
    }

    /**
     * Returns null for blank input, for JSON without an isChecked key, or for invalid JSON. It
     * returns a Boolean only when the key is present. optBoolean gives false for values it cannot
     * read as boolean.
     */
    private fun parseCheckedFromJson(rawJson: String?): Boolean? {
        if (rawJson.isNullOrBlank()) return null
        return runCatching {
            JSONObject(rawJson).let { obj ->
                if (obj.has("isChecked")) obj.optBoolean("isChecked") else null
            }
        }.getOrElse {
            AppLogUtils.w(TAG, "[TRACE][PARSE_CHECKED_FAIL] rawJson=$rawJson")
            null
        }
    }

    /**
     * Any start failure, such as no app able to handle the URL, is logged and otherwise ignored.
     */
    private fun openWebUrl(activity: Activity, url: String) {
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            AppLogUtils.w(TAG, "[TRACE][OPEN_URL_FAIL] url=$url error=${it.message}")
        }
    }

    /**
     * Checks the dialog's shared showing state so that repeated events open at most one dialog at
     * a time.
     */
    private fun shouldShowPrivacyBlockedDialog(): Boolean {
        // 若弹窗已在显示，避免重复弹出
        if (PrivacyAgreementBlockDialog.isShowing()) {
            AppLogUtils.d(TAG, "[TRACE][PRIVACY_DIALOG_ALREADY_SHOWING]")
            return false
        }
        AppLogUtils.d(TAG, "[TRACE][PRIVACY_DIALOG_CAN_SHOW] true")
        return true
    }

    private fun showPrivacyBlockedDialog(helper: UMVerifyHelper, activity: Activity, triggerCode: String) {
        // Checked on the calling thread before posting, so a finishing host never receives the
        // dialog request.
        if (activity.isFinishing || activity.isDestroyed) {
            AppLogUtils.w(TAG, "[TRACE][PRIVACY_DIALOG_SKIP] invalid host=${activity.javaClass.simpleName}, trigger=$triggerCode")
            return
        }
        // Agreeing sets the local mirror and tries to tick the SDK checkbox through reflection.
        // Rejecting only logs. The result of show is logged as returned.
        activity.runOnUiThread {
            AppLogUtils.d(TAG, "[TRACE][PRIVACY_DIALOG_REQUEST] trigger=$triggerCode, requestedHost=${activity.javaClass.simpleName}")
            val shown = PrivacyAgreementBlockDialog.show(
                activity,
                {
                    authPagePrivacyChecked = true
                    val synced = forceAuthPageCheckboxChecked(helper, targetChecked = true)
                    AppLogUtils.d(TAG, "[TRACE][PRIVACY_DIALOG_AGREE] trigger=$triggerCode, synced=$synced")
                },
                {
                    AppLogUtils.d(TAG, "[TRACE][PRIVACY_DIALOG_REJECT] trigger=$triggerCode")
                }
            )
            AppLogUtils.d(TAG, "[TRACE][PRIVACY_DIALOG_SHOW_RESULT] trigger=$triggerCode shown=$shown")
        }
    }

    /**
     * Follows the ContextWrapper base contexts up to 10 levels. It returns null for a null
     * context, for a context that is not a wrapper, or when no Activity is found within 10 steps.
     */
    private fun unwrapActivity(context: Context?): Activity? {
        var current = context
        for (i in 0 until 10) {
            if (current is Activity) return current
            current = (current as? ContextWrapper)?.baseContext ?: return null
        }
        return null
    }

    /**
     * Tries each name in order with a single primitive boolean parameter. The return inside the
     * inline runCatching exits the function on the first successful invoke. A missing method or a
     * throwing call moves on to the next name, and false is returned when none works.
     */
    private fun forceAuthPageCheckboxChecked(helper: UMVerifyHelper, targetChecked: Boolean): Boolean {
        val candidateMethods = listOf(
            "setCheckBoxChecked",
            "setCheckBoxIsChecked",
            "setPrivacyState",
            "setProtocolChecked",
            "setCheckboxChecked"
        )
        for (methodName in candidateMethods) {
            runCatching {
                val m = helper.javaClass.getMethod(methodName, Boolean::class.javaPrimitiveType)
                m.invoke(helper, targetChecked)
                return true
            }
        }
        return false
    }

    /**
     * Two names are drawn in code. Every other name is looked up as a drawable resource by name.
     * If the code-drawn branch throws, the lookup below is still tried.
     */
    private fun createDrawableFromName(ctx: Context, name: String): Drawable? {
        // 先尝试通过代码构建兜底效果
        runCatching {
            val density = ctx.resources.displayMetrics.density
            // White 2 dp ring on a transparent 20 dp circle.
            if (name == "ic_slider_thumb") {
                val sizePx = (20 * density).toInt()
                val ring = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.Transparent.toArgb()) // 透明填充
                    setStroke((2 * density).toInt(), Color.White.toArgb())
                    setSize(sizePx, sizePx)
                }
                return ring
            }
            if (name == "con_icon_selected") {
                val sizePx = (20 * density).toInt()
                val background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF35B0FD.toInt()) // #35B0FD, no visible border
                    setSize(sizePx, sizePx)
                }
                val checkDrawable = runCatching {
                    ContextCompat.getDrawable(ctx, R.drawable.ic_check)
                }.getOrNull()
                // Without ic_check the result is a plain filled circle. With it, the white check
                // sits inset by 4 dp on each side above the circle.
                if (checkDrawable != null) {
                    DrawableCompat.setTint(checkDrawable, Color.White.toArgb())
                    val padding = (4 * density).toInt()
                    val insetCheck = InsetDrawable(checkDrawable, padding, padding, padding, padding)
                    return LayerDrawable(arrayOf(background, insetCheck))
                }
                return background
            }
        }

        return runCatching {
            val resId = ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
            // getIdentifier returns 0 for an unknown name, which gives null, and so does any
            // exception while loading.
            if (resId != 0) ContextCompat.getDrawable(ctx, resId) else null
        }.getOrNull()
    }

    /**
     * Built entirely in code, so it never returns null. Example at density 3.0: a 60 px circle
     * with a 6 px stroke.
     */
    private fun createAuthUncheckedDrawable(ctx: Context, isDarkMode: Boolean): Drawable {
        val density = ctx.resources.displayMetrics.density
        val sizePx = (20 * density).toInt()
        val strokePx = (2 * density).toInt()
        val strokeColor = if (isDarkMode) 0xFFFAFCFF.toInt() else 0xFF141414.toInt()
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.Transparent.toArgb())
            setStroke(strokePx, strokeColor)
            setSize(sizePx, sizePx)
        }
    }

    /**
     * Each icon gets the first themed drawable that resolves. When none resolves it is set to
     * null, which clears that icon's image.
     */
    private fun applyThemedOtherLoginIcons(root: View, activity: Activity, isDarkMode: Boolean) {
        root.findViewById<ImageView>(R.id.ivPhone)?.setImageDrawable(
            resolveThemedLoginIcon(
                ctx = activity,
                isDarkMode = isDarkMode,
                darkName = "ic_phone_dark",
                lightName = "ic_phone_light",
                fallbackName = "ic_phone"
            )
        )
        root.findViewById<ImageView>(R.id.ivWechat)?.setImageDrawable(
            resolveThemedLoginIcon(
                ctx = activity,
                isDarkMode = isDarkMode,
                darkName = "ic_weichat_dark",
                lightName = "ic_weichat_light",
                fallbackName = "ic_weichat"
            )
        )
        root.findViewById<ImageView>(R.id.ivQQ)?.setImageDrawable(
            resolveThemedLoginIcon(
                ctx = activity,
                isDarkMode = isDarkMode,
                darkName = "ic_qq_dark",
                lightName = "ic_qq_light",
                fallbackName = "ic_qq"
            )
        )
    }

    private fun resolveThemedLoginIcon(
        ctx: Context,
        isDarkMode: Boolean,
        darkName: String,
        lightName: String,
        fallbackName: String
    ): Drawable? {
        // Example in dark mode for the phone icon: ic_phone_dark, then ic_phone_white, then
        // ic_phone_light, then ic_phone. The light list is lightName, then the name with _black,
        // then darkName, then fallbackName.
        val candidates = if (isDarkMode) {
            listOf(
                darkName,
                darkName.removeSuffix("_dark") + "_white",
                lightName,
                fallbackName
            )
        } else {
            listOf(
                lightName,
                lightName.removeSuffix("_light") + "_black",
                darkName,
                fallbackName
            )
        }
        for (name in candidates) {
            val drawable = createDrawableFromName(ctx, name)
            if (drawable != null) return drawable
        }
        return null
    }

    /**
     * Tries each no-argument getter name in order. A Boolean result is returned as is, an Int is
     * true when nonzero, and a String counts only as "true"/"1" or "false"/"0". Other strings,
     * other types and failing calls move on to the next name. It returns null when no name gives a
     * usable answer.
     */
    private fun queryAuthPageCheckboxChecked(helper: UMVerifyHelper): Boolean? {
        val candidateMethods = listOf(
            "queryCheckBoxIsChecked",
            "queryCheckboxIsChecked",
            "queryCheckBoxState",
            "getCheckBoxState",
            "getPrivacyState"
        )
        AppLogUtils.d(TAG, "[TRACE][CHECKBOX_QUERY_START] localState=$authPagePrivacyChecked methods=${candidateMethods.joinToString()}")
        for (methodName in candidateMethods) {
            runCatching {
                val m = helper.javaClass.getMethod(methodName)
                val v = m.invoke(helper)
                when (v) {
                    is Boolean -> {
                        AppLogUtils.d(TAG, "[TRACE][CHECKBOX_QUERY_HIT] method=$methodName type=Boolean value=$v")
                        return v
                    }
                    is Int -> {
                        val checked = v != 0
                        AppLogUtils.d(TAG, "[TRACE][CHECKBOX_QUERY_HIT] method=$methodName type=Int value=$v")
                        return checked
                    }
                    is String -> {
                        val normalized = v.trim().lowercase(Locale.ROOT)
                        AppLogUtils.d(TAG, "[TRACE][CHECKBOX_QUERY_HIT] method=$methodName type=String value=$normalized")
                        when (normalized) {
                            "true", "1" -> return true
                            "false", "0" -> return false
                        }
                    }
                    else -> {
                        AppLogUtils.d(TAG, "[TRACE][CHECKBOX_QUERY_SKIP] method=$methodName unexpectedType=${v?.javaClass?.simpleName}")
                    }
                }
            }.onFailure {
                AppLogUtils.d(TAG, "[TRACE][CHECKBOX_QUERY_FAIL] method=$methodName error=${it.message}")
            }
        }
        AppLogUtils.d(TAG, "[TRACE][CHECKBOX_QUERY_END] unresolved")
        return null
    }

    /**
     * An SDK answer takes priority and overwrites the local mirror. The mirror is used only when
     * the SDK cannot be queried.
     */
    private fun isAuthPageCheckboxChecked(helper: UMVerifyHelper): Boolean {
        val queried = queryAuthPageCheckboxChecked(helper)
        if (queried != null) {
            authPagePrivacyChecked = queried
            AppLogUtils.d(TAG, "[TRACE][CHECKBOX_FINAL] source=sdk value=$queried localState=$authPagePrivacyChecked")
            return queried
        }
        AppLogUtils.d(TAG, "[TRACE][CHECKBOX_FINAL] source=local value=$authPagePrivacyChecked")
        return authPagePrivacyChecked
    }

    /**
     * If the method is missing or throws, the call is skipped without logging.
     */
    private fun expandAuthPageCheckedScopeSafe(helper: UMVerifyHelper, expand: Boolean) {
        runCatching {
            val m = helper.javaClass.getMethod("expandAuthPageCheckedScope", Boolean::class.javaPrimitiveType)
            m.invoke(helper, expand)
        }
    }

    /**
     * Tries the primitive boolean signature first and then the boxed Boolean one. If both fail,
     * the setter is skipped silently.
     */
    private fun setBuilderBoolean(builder: UMAuthUIConfig.Builder, methodName: String, value: Boolean) {
        runCatching {
            val m = builder.javaClass.getMethod(methodName, Boolean::class.javaPrimitiveType)
            m.invoke(builder, value)
        }.onFailure {
            runCatching {
                val m = builder.javaClass.getMethod(methodName, java.lang.Boolean::class.java)
                m.invoke(builder, value)
            }
        }
    }

    /**
     * Same two-step lookup as setBuilderBoolean, first int and then Integer.
     */
    private fun setBuilderInt(builder: UMAuthUIConfig.Builder, methodName: String, value: Int) {
        runCatching {
            val m = builder.javaClass.getMethod(methodName, Int::class.javaPrimitiveType)
            m.invoke(builder, value)
        }.onFailure {
            runCatching {
                val m = builder.javaClass.getMethod(methodName, Integer::class.java)
                m.invoke(builder, value)
            }
        }
    }

    /**
     * Only a method taking exactly one String is matched. Failures are ignored silently.
     */
    private fun setBuilderString(builder: UMAuthUIConfig.Builder, methodName: String, value: String) {
        runCatching {
            val m = builder.javaClass.getMethod(methodName, String::class.java)
            m.invoke(builder, value)
        }
    }

    private fun setBuilderStringArray(builder: UMAuthUIConfig.Builder, methodName: String, value: Array<String>) {
        runCatching {
            val m = builder.javaClass.getMethod(methodName, Array<String>::class.java)
            m.invoke(builder, value)
        }
    }

    /**
     * A null drawable means no call at all, so the builder keeps whatever it had for that setter.
     */
    private fun setBuilderDrawable(builder: UMAuthUIConfig.Builder, methodName: String, value: Drawable?) {
        value ?: return
        runCatching {
            val m = builder.javaClass.getMethod(methodName, Drawable::class.java)
            m.invoke(builder, value)
        }
    }

    /**
     * All three names are attempted every time, even after one succeeds, and each failure is
     * ignored.
     */
    private fun clearAuthRegisterConfigsSafe(helper: UMVerifyHelper) {
        val methods = listOf(
            "removeAuthRegisterXmlConfig",
            "removeAuthRegisterViewConfig",
            "removeAuthRegisterXmlViewConfig"
        )
        methods.forEach { methodName ->
            runCatching {
                val m = helper.javaClass.getMethod(methodName)
                m.invoke(helper)
            }
        }
    }

    /**
     * Stops at the first setter that accepts the listener, so the listener is registered at most
     * once per call.
     */
    private fun setAuthUiClickListenerSafe(helper: UMVerifyHelper, listener: UMAuthUIControlClickListener) {
        val candidates = listOf("setAuthUIControlClickListener", "setUIClickListener")
        for (methodName in candidates) {
            val invoked = runCatching {
                val m = helper.javaClass.getMethod(methodName, UMAuthUIControlClickListener::class.java)
                m.invoke(helper, listener)
                true
            }.getOrDefault(false)
            if (invoked) return
        }
        AppLogUtils.w(TAG, "UMVerifyHelper missing click listener API: setAuthUIControlClickListener/setUIClickListener")
    }
}
