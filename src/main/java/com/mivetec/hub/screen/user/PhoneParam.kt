/*
 * Pairs a phone string with a code string as one immutable value.
 */
package com.mivetec.hub.screen.user

data class PhoneParam(val phone: String, val code: String)
