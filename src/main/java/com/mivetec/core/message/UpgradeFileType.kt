package com.mivetec.core.message

/** OTA 文件类型，ordinal 为协议中的 file_type（顺序同 OTA 调试页的类型列表）。 */
enum class UpgradeFileType {
    WATCH_FACE, FIRMWARE, SYSTEM_RESOURCE, LOCK_SCREEN, FLASH_WRITE, BACKGROUND,
    WORD_BOOK, MP3, NOVEL, PLAYER, AI_PREVIEW,
}
