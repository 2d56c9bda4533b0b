package com.calvarel.shuru

// 从好友处导入
internal suspend fun SettingsActivity.friendImportResult(): FriendImport.Result =
    FriendImport.importFromFriend(this)
