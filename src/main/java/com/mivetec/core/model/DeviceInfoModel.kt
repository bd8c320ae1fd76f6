package com.mivetec.core.model

data class DeviceInfoModel(
    val productId: Long? = null, // 产品id
    val productName: String? = null, // 产品名称
    val devicePlatform: Int? = null, // 充电盒所用的方案商
    val earphonePlatform: Int? = null, // 耳机所用的方案商
    val deviceSerial: ByteArray? = null, // 充电盒的 SN
    val earphoneSerial: ByteArray? = null, // 耳机的 SN
    val earphoneMac: ByteArray? = null, // 耳机蓝牙地址
    val deviceSoftwareVersion: Long? = null, // 充电盒固件版本号
    val earphoneSoftwareVersion: Long? = null, // 耳机固件版本号
    val deviceCompileTime: String? = null, // 充电盒固件编译时间
    val earphoneCompileTime: String? = null, // 耳机固件编译时间
    val deviceHardwareVersion: String? = null, // 充电盒硬件版本号
    val earphoneHardwareVersion: String? = null, // 耳机硬件版本号
    val onlineDialMaxSize: Long? = null, // 在线表盘的最大图片大小
)
