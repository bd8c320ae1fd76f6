package com.mivetec.core.model

/** 拍照预览会话的发起方。 */
enum class PhotoPreviewInitiator { APP, DEVICE }
