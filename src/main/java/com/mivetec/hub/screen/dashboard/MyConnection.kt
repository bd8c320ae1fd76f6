/*
 * Enumerates four connection states; the values carry no data or behaviour.
 */
package com.mivetec.hub.screen.dashboard

enum class MyConnection {
    Disconnected,
    Connected,  // 已连接
    Failed,
    Connecting
}
