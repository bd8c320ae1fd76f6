package com.mivetec.core.model

/** 拍照预览启动方式。 */
enum class PhotoPreviewMode { APP_INITIATED, DEVICE_INITIATED, DISABLED }
