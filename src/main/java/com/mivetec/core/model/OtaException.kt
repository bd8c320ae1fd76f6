/*
 * Sealed base for OTA errors; its subclasses must stay in this package and module.
 */
package com.mivetec.core.model

sealed class OtaException(message: String, cause: Throwable? = null) : Exception(message, cause)
