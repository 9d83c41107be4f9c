package com.velbeza.app.data

/** 更新查询结果。 */
sealed interface UpdateCheckResult {
    /** 远程有更高版本。 */
    data class Available(val info: UpdateInfo) : UpdateCheckResult

    /** 已是最新版本。 */
    data object UpToDate : UpdateCheckResult

    /** 网络不通、版本文件格式错误或字段不全。 */
    data object Failed : UpdateCheckResult
}
