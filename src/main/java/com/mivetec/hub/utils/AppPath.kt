/*
 * Builds the path of a "log" folder under the app-specific external files directory and creates
 * the folder if it is missing.
 */
package com.mivetec.hub.utils

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import java.io.File

object AppPath {
    /**
     * 获取应用专属外部存储的 log 目录路径
     * 目录不存在时会自动创建
     */
    @JvmStatic
    fun getAppLogDir(): String {
        val logDir = PathUtils.getExternalAppFilesPath() + File.separator + "log"
        // 创建 log 目录
        FileUtils.createOrExistsDir(logDir)
        return logDir
    }
}
