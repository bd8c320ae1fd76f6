/*
 * Login reply holding the user, access and refresh tokens with lifetimes, and the new-user and
 * phone-binding flags.
 */
package com.mivetec.hub.model

data class LoginResponseData(
    val user: User? = null,
    val access_token: String? = null,
    val refresh_token: String? = null,
    val token_type: String? = null,
    val is_new_user: Boolean = false,
    val expires_in: Int? = 0,
    val refresh_expires_in: Int? = 0,
    /** 是否需要完成手机绑定 */
    val need_bindphone: Boolean = false
)
