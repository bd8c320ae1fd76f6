/*
 * Bundles eight text labels into one immutable value, with generated equality and copy.
 */
package com.mivetec.hub.screen.user

internal data class MemberPlanDefaultNames(
    val day: String,
    val week: String,
    val monthOnce: String,
    val monthRecurring: String,
    val month: String,
    val quarter: String,
    val year: String,
    val member: String
)
