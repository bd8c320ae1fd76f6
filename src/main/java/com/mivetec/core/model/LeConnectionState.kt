/*
 * Sealed root of the connection states, so when-expressions over them can be exhaustive.
 */
package com.mivetec.core.model

sealed class LeConnectionState
