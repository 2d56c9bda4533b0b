/*
 * Typed accessors over the private SharedPreferences file "shuru", with each property stored under
 * a key matching its name. Apart from localOnly, every getter reads the store on each access and
 * falls back to the default written beside it when the key is absent. Setters write one key per
 * edit through apply, which updates memory at once and persists to disk in the background. Opening
 * through applicationContext keeps the instance from holding on to an Activity.
 */
package com.calvarel.shuru

import android.content.Context
import android.content.SharedPreferences

class Prefs(ctx: Context) {
     /**
      * getSharedPreferences returns one shared object per file name, so separate Prefs instances
      * see each other's writes.
      */
     private val preferences = ctx.applicationContext.getSharedPreferences("shuru", Context.MODE_PRIVATE)

     /** 只用本机识别：读取恒为 true，写入的值不影响读取 */
     var localOnly: Boolean
          get() = true
          set(v) = preferences.edit().putBoolean("localOnly", v).apply()

     /**
      * getString is declared nullable, so the elvis repeats the default to yield a non-null
      * String; every String property uses this guard.
      */
     var terms: String
          get() = preferences.getString("terms", "") ?: ""
          set(v) = preferences.edit().putString("terms", v).apply()

     /**
      * On a missing key, saveTyped, saveClipboard, vibrate, chatTapSends, recordOn and autoReplace
      * read true, and the remaining stored flags read false.
      */
     var saveTyped: Boolean
          get() = preferences.getBoolean("saveTyped", true)
          set(v) = preferences.edit().putBoolean("saveTyped", v).apply()

     var leaveCounts: Boolean
          get() = preferences.getBoolean("leaveCounts", false)
          set(v) = preferences.edit().putBoolean("leaveCounts", v).apply()

     var saveClipboard: Boolean
          get() = preferences.getBoolean("saveClipboard", true)
          set(v) = preferences.edit().putBoolean("saveClipboard", v).apply()

     var vibrate: Boolean
          get() = preferences.getBoolean("vibrate", true)
          set(v) = preferences.edit().putBoolean("vibrate", v).apply()

     var chatTapSends: Boolean
          get() = preferences.getBoolean("chatTapSends", true)
          set(v) = preferences.edit().putBoolean("chatTapSends", v).apply()

     /**
      * The numeric values uploadedUntil, lastUpdateCheck and updateNotifiedCode read 0 until first
      * written.
      */
     var uploadedUntil: Long
          get() = preferences.getLong("uploadedUntil", 0L)
          set(v) = preferences.edit().putLong("uploadedUntil", v).apply()

     var uploadAudio: Boolean
          get() = preferences.getBoolean("uploadAudio", false)
          set(v) = preferences.edit().putBoolean("uploadAudio", v).apply()

     var recordOn: Boolean
          get() = preferences.getBoolean("recordOn", true)
          set(v) = preferences.edit().putBoolean("recordOn", v).apply()

     var floating: Boolean
          get() = preferences.getBoolean("floating", false)
          set(v) = preferences.edit().putBoolean("floating", v).apply()

     /** 位置（-1 = 未设置） */
     var floatX: Float
          get() = preferences.getFloat("floatX", -1f)
          set(v) = preferences.edit().putFloat("floatX", v).apply()
     /**
      * Uses the same -1f unset value as floatX.
      */
     var floatY: Float
          get() = preferences.getFloat("floatY", -1f)
          set(v) = preferences.edit().putFloat("floatY", v).apply()

     /**
      * Reads "voice" when nothing has been saved.
      */
     var lastMode: String
          get() = preferences.getString("lastMode", "voice") ?: "voice"
          set(v) = preferences.edit().putString("lastMode", v).apply()

     var nineKey: Boolean
          get() = preferences.getBoolean("nineKey", false)
          set(v) = preferences.edit().putBoolean("nineKey", v).apply()

     var autoReplace: Boolean
          get() = preferences.getBoolean("autoReplace", true)
          set(v) = preferences.edit().putBoolean("autoReplace", v).apply()

     var lastUpdateCheck: Long
          get() = preferences.getLong("lastUpdateCheck", 0L)
          set(v) = preferences.edit().putLong("lastUpdateCheck", v).apply()

     var lastLexiconVersion: String
          get() = preferences.getString("lastLexiconVersion", "") ?: ""
          set(v) = preferences.edit().putString("lastLexiconVersion", v).apply()

     var pendingApkJson: String
          get() = preferences.getString("pendingApkJson", "") ?: ""
          set(v) = preferences.edit().putString("pendingApkJson", v).apply()

     var updateNotifiedCode: Int
          get() = preferences.getInt("updateNotifiedCode", 0)
          set(v) = preferences.edit().putInt("updateNotifiedCode", v).apply()

     var deviceToken: String
          get() = preferences.getString("deviceToken", "") ?: ""
          set(v) = preferences.edit().putString("deviceToken", v).apply()

     /**
      * Reads "dazhu" when unset.
      */
     var chatPeer: String
          get() = preferences.getString("chatPeer", "dazhu") ?: "dazhu"
          set(v) = preferences.edit().putString("chatPeer", v).apply()

     var imeCloud: Boolean
          get() = preferences.getBoolean("imeCloud", false)
          set(v) = preferences.edit().putBoolean("imeCloud", v).apply()
}
