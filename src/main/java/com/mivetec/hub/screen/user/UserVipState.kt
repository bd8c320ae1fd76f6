package com.mivetec.hub.screen.user

import com.mivetec.hub.model.User

/** 接口 [User.vip_level] 或 [User.is_vip] 任一表示会员则返回 true。 */
internal fun User?.isVipUser(): Boolean =
    this != null && (is_vip || vip_level > 0)
