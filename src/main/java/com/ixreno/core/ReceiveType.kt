package com.ixreno.core

/** How the device's data arrives on a characteristic. */
enum class ReceiveType { Notification, Indication }
