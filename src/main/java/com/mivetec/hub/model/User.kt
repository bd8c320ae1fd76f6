package com.mivetec.hub.model

/**
 * 用户模型
 */
data class User(
    val id: Int = -1,
    val contact: String = "",
    val nickname: String = "",
    val avatar_url: String = "",
    val is_active: Boolean = false,
    val is_verified: Boolean = false,
    val is_vip: Boolean = false,
    val vip_level: Int = 0,
    val ad_free: Boolean = false,
    val sex: Int = 0,
    val region: Int = 1,
    val birthday: Long = 0,
    val created_at: Long = 0,
    val last_login: Long = 0,
    val vip_expire_at: String? = null,
    // 会员已节约累计金额
    val membership_saved_amount: Double? = null,
    // true 表示用户尚未绑定手机号
    val need_bindphone: Boolean = false,
    val is_new_user: Boolean = false
)
