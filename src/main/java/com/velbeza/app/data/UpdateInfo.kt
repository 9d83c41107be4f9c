package com.velbeza.app.data

/** 远程检测到的更新信息。 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
