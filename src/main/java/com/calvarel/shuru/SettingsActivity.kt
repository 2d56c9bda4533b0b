package com.calvarel.shuru

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {
    lateinit var tvModel: TextView
    lateinit var tvLex: TextView
}
