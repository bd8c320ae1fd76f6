/*
 * Function object that forwards each completed package to LeManager.handleDeviceMessage.
 */
package com.ixreno.core

class HandleDeviceMessageRef(private val receiver: LeManager): (CompletePackage) -> Unit {
    override fun invoke(completedPage: CompletePackage) {
        receiver.handleDeviceMessage(completedPage)
    }
}
