/*
 * Action bytes for device control. FindAction picks among the three FIND_ entries.
 */
package com.mivetec.core.model

/** 设备控制命令 0x0021 的动作码。 */
enum class ControlAction(val code: Byte) {
    POWER_OFF(0x01),
    FACTORY_RESET(0x02),
    FIND_LEFT(0x03),
    FIND_RIGHT(0x04),
    FIND_BOX(0x05),
    FIND_PHONE(0x07),
    PHOTO_COUNTDOWN(0x08),
}
