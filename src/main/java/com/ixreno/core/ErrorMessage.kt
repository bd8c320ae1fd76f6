/*
 * Carries an error text as a MergeResult; two instances are equal exactly when their messages are
 * equal, and the hash follows the message.
 */
package com.ixreno.core

class ErrorMessage(val msg: String): MergeResult {
    override fun toString(): String {
        return "Error(msg=$msg)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorMessage) return false
        if (msg != other.msg) return false
        return true
    }

    override fun hashCode(): Int {
        return msg.hashCode()
    }


}
