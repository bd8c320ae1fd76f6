package com.mivetec.hub.model.cloud

/**
 * Only dialId lacks a default, so it must always be given; descr alone may be null.
 */
data class DialData(
    val dialId:String,//表盘ID
    val name:String="",//名称
    val logo:String="",//表盘LOGO
    val descr:String?="",//描述
    val dialType:Int=0,//采用什么编译格式
    val downloadUrl:String="",//下载路径
    val crc:String="",//校验码
    val watchVersion:String="",//表盘最低版本号
    val hex:String="",//hex内容
    val otaType:String="",//ota方式
    val screenType:Int=0,//表盘方向
    val imageType:String="",//表盘样式
    val type:String="",
    val pd_id_alias:String="",//表盘别名
)
