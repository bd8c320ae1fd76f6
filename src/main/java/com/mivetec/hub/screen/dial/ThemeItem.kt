/*
 * Holds one dial entry as a mutable data record that can be read from or written to JSON by Gson
 * or by kotlinx.serialization.
 */
package com.mivetec.hub.screen.dial

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * When Gson reads JSON, each annotated property takes its snake_case key and also accepts the
 * camelCase alternate, and Gson writes the snake_case form. kotlinx.serialization ignores those
 * annotations and uses the property names, so there pd_id_alias keeps that exact key. Only dialId
 * has no default value.
 */
@Serializable
data class ThemeItem(
    @SerializedName(value = "dial_id", alternate = ["dialId"])
    var dialId: String,
    var name: String = "",
    var thumbnail: String = "",
    var logo:String = "",
    var descr: String? = "",
    @SerializedName(value = "dial_type", alternate = ["dialType"])
    var dialType: Int = 0,
    @SerializedName(value = "download_url", alternate = ["downloadUrl"])
    var downloadUrl: String = "",
    var crc: String = "",
    @SerializedName(value = "watch_version",alternate = ["watchVersion"])
    var watchVersion: String = "",
    var hex: String = "",
    @SerializedName(value = "ota_type",alternate = ["otaType"])
    var otaType: String = "",
    @SerializedName(value = "screen_type",alternate = ["screenType"])
    var screenType: Int = 0,
    @SerializedName(value = "image_type",alternate = ["imageType"])
    var imageType: String = "",
    var type:String = "",
    @SerializedName(value = "pd_id_alias",alternate = ["pdIdAlias"])
    var pd_id_alias : String = "",
    @SerializedName(value = "file_size",alternate = ["fileSize"])
    var fileSize : Long? = null,
    @SerializedName(value = "download_count",alternate = ["downloadCount"])
    var downloadCount : Int = 0
)
