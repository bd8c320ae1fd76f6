package com.mivetec.hub.ui.conpenont

/**
 * IDLE shows no dialog; each other value shows its own dialog.
 */
enum class ConnectionDialogState {
    IDLE,        // 未弹窗
    CONNECTING,  // 连接中
    SUCCESS,     // 成功
    FAILED       // 失败
}
