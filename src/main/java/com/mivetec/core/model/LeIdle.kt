/*
 * Connection state variant that carries no device.
 */
package com.mivetec.core.model

class LeIdle : LeConnectionState()
