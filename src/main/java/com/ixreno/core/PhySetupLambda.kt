package com.ixreno.core

/** Set PHY: confirm support, then await the callback. */
private class PhySetupLambda(private val connector: BleConnector) {
    suspend fun invoke(): Result<Unit> = runCatching<Unit> {
        // A failed check ends the Result with IllegalStateException before any await, so
        // unsupported devices never suspend.
        check(connector.supportsLe2M(LeManager.appContext)) { "Do not support set phy" }
        connector.isLe2MPhySupported().getOrThrow()
    }
}
