/*
 * OTA failure whose message carries an "OTA protocol error: " prefix.
 */
package com.mivetec.core.model

class OtaProtocolException(message: String) : OtaException("OTA protocol error: $message")
