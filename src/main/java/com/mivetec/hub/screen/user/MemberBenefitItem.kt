/*
 * One benefit entry: a drawable resource icon plus title and description text.
 */
package com.mivetec.hub.screen.user

import androidx.annotation.DrawableRes

internal data class MemberBenefitItem(
    @DrawableRes val icon: Int,
    val title: String,
    val desc: String
)
