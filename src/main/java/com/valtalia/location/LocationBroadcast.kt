package com.valtalia.location

/**
 * 定位更新广播
 */
object LocationBroadcast {

    /**
     * 定位更新广播
     */
    const val ACTION_LOCATION_UPDATE = "com.valtalia.location.LOCATION_UPDATE"

    /**
     * 定位信息
     */
    const val EXTRA_LOCATION = "extra_location"
}
