/*
 * Turns any thrown download or install failure into its message, else a fixed fallback.
 */
package com.calvarel.shuru

// 下载并拉起安装：成功返回引导提示，失败返回错误信息
internal suspend fun SettingsActivity.downloadMessage(apk: Updater.Apk): String = runCatching {
    Updater.downloadAndInstall(this, apk)
}.getOrElse { it.message ?: "下载失败" }
