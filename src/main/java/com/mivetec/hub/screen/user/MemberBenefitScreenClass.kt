package com.mivetec.hub.screen.user

/**
 * Internal size class for the member benefit screen.
 */
internal enum class MemberBenefitScreenClass {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes comparisons between
     * constants.
     */
    COMPACT,
    MEDIUM,
    EXPANDED
}
