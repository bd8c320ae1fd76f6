package com.mivetec.core.model

/** 拍照预览协议状态。 */
enum class PhotoPreviewState { IDLE, STARTING, STREAMING, STOPPING, ERROR }
