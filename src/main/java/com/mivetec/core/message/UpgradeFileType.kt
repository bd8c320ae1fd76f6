package com.mivetec.core.message

/** OTA 文件类型，ordinal 为协议中的 file_type。 */
enum class UpgradeFileType { FIRMWARE, WATCH_FACE }
