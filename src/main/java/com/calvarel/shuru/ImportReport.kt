package com.calvarel.shuru

import android.net.Uri

// 导入模型包，进度实时回显到 tvModel
internal suspend fun SettingsActivity.importReport(uris: List<Uri>): String =
    ModelPack.importUris(this, uris) { msg -> runOnUiThread { tvModel.text = msg } }
