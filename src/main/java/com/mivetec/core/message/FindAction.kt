/*
 * Maps each find target to the ControlAction code that is sent for it.
 */
package com.mivetec.core.message

import com.mivetec.core.model.ControlAction

/** 查找设备的目标，action 为 0x0021 的子命令。 */
enum class FindAction(val action: ControlAction) {
    LEFT(ControlAction.FIND_LEFT),
    RIGHT(ControlAction.FIND_RIGHT),
    BOX(ControlAction.FIND_BOX),
}
