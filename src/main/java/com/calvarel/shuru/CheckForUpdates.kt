package com.calvarel.shuru

// 检查更新，失败时返回带错误信息的结果
internal suspend fun SettingsActivity.checkForUpdates(): Updater.Result =
    runCatching { Updater.check(this) }
        .getOrElse { Updater.Result(false, "检查失败：${it.message}", null, "") }
