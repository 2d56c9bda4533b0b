package com.calvarel.shuru

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置页（启动页）：识别模型（首次下载 / 导入文件）、词库与检查更新、从朋友版导入、
 * 记录与分析入口、键盘开关项，以及装了 LexiFlow 时的生词发送。
 */
class SettingsActivity : AppCompatActivity() {
    lateinit var tvModel: TextView
    lateinit var tvLex: TextView
    private lateinit var prefs: Prefs
    private lateinit var bLexiFlow: Button

    private val ink = Color.parseColor("#1C1B18")
    private val paper = Color.parseColor("#FAF9F6")

    // 下载状态回显到模型状态行
    private val fetchListener: (ModelFetch.State) -> Unit = { s ->
        tvModel.text = when (s) {
            is ModelFetch.State.Running -> s.label
            is ModelFetch.State.Failed -> s.message
            else -> ModelPack.status(filesDir)
        }
    }

    // 键盘攒下的生词队列
    private val queueFile get() = lexiFlowQueueFile(this)

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun heading(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(ink)
        setPadding(0, dp(14), 0, dp(6))
    }

    private fun body(text: String) = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(Color.parseColor("#333333"))
        setPadding(0, dp(2), 0, dp(4))
        setLineSpacing(0f, 1.25f)
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    private fun switch(text: String, pref: KMutableProperty0<Boolean>) = Switch(this).apply {
        this.text = text
        textSize = 15f
        setPadding(0, dp(6), 0, dp(6))
        isChecked = pref.get()
        setOnCheckedChangeListener { _, on -> pref.set(on) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(10), dp(18), dp(40))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(paper)
            addView(wrap)
        })

        // —— 识别模型 ——
        wrap.addView(heading("本机识别模型"))
        tvModel = body(ModelPack.status(filesDir)).apply {
            // 下载失败后点这里重试
            setOnClickListener { if (ModelFetch.state is ModelFetch.State.Failed) ModelFetch.startIfNeeded(this@SettingsActivity) }
        }
        wrap.addView(tvModel)
        wrap.addView(button("导入模型文件") {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_MODEL)
        })

        // —— 词库与更新 ——
        wrap.addView(heading("词库与更新"))
        tvLex = body("")
        wrap.addView(tvLex)
        wrap.addView(button("检查更新") { checkUpdate() })

        // —— 记录 ——
        wrap.addView(heading("记录"))
        wrap.addView(button("历史记录") { startActivity(Intent(this, HistoryActivity::class.java)) })
        wrap.addView(button("分析") { startActivity(Intent(this, AnalyzeActivity::class.java)) })
        wrap.addView(button("从朋友版导入") { importFriend() })
        bLexiFlow = button("") { sendLexiFlow() }.apply { visibility = View.GONE }
        wrap.addView(bLexiFlow)

        // —— 键盘 ——
        wrap.addView(heading("键盘"))
        wrap.addView(button("打开键盘设置") { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) })
        wrap.addView(switch("按词库自动纠错", prefs::autoReplace))
        wrap.addView(switch("记录打字输入的内容", prefs::saveTyped))
        wrap.addView(switch("离开输入框也算发出", prefs::leaveCounts))
        wrap.addView(switch("记住复制过的文字（最近输入）", prefs::saveClipboard))
        wrap.addView(switch("悬浮输入条", prefs::floating))
        wrap.addView(switch("拼音九宫格", prefs::nineKey))
        wrap.addView(switch("分享记录时附带录音", prefs::uploadAudio))

        ModelFetch.addListener(fetchListener)
        ModelFetch.startIfNeeded(this)
        lifecycleScope.launch { tvLex.text = withContext(Dispatchers.IO) { LexiconStore.status(this@SettingsActivity) } }
    }

    override fun onResume() {
        super.onResume()
        // 键盘在后台攒词，回到本页时刷新数量
        if (!LexiFlow.installed(this)) { bLexiFlow.visibility = View.GONE; return }
        lifecycleScope.launch {
            val n = withContext(Dispatchers.IO) { LexiFlow.Queue(queueFile).size() }
            showQueue(n)
        }
    }

    override fun onDestroy() {
        ModelFetch.removeListener(fetchListener)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_MODEL || resultCode != RESULT_OK || data == null) return
        // 多选走 clipData，单选只有 data
        val clip = data.clipData
        val uris: List<Uri> = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        if (uris.isEmpty()) return
        tvModel.text = "正在导入 ${uris.size} 个文件…"
        lifecycleScope.launch(Dispatchers.IO) { importReport(uris).let { runOnUiThread { tvModel.text = it } } }
    }

    private fun checkUpdate() {
        tvLex.text = "正在检查更新…"
        lifecycleScope.launch {
            val (r, status) = withContext(Dispatchers.IO) { checkForUpdates() to LexiconStore.status(this@SettingsActivity) }
            tvLex.text = listOf(status, r.lexicon, r.message).filter { it.isNotEmpty() }.joinToString("\n")
            val apk = r.apk ?: return@launch
            AlertDialog.Builder(this@SettingsActivity)
                .setTitle("发现新版本 ${apk.versionName}")
                .setMessage(apk.notes.ifEmpty { "要现在下载并安装吗？" } + "\n\n安装包 ${"%.1f".format(apk.size / 1048576.0)} MB")
                .setPositiveButton("下载并安装") { _, _ -> lifecycleScope.launch { showUpdate(apk) } }
                .setNegativeButton("以后再说", null)
                .show()
        }
    }

    private fun importFriend() {
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { friendImportResult() }
            val b = AlertDialog.Builder(this@SettingsActivity)
                .setTitle("从朋友版导入")
                .setMessage(r.message())
                .setNegativeButton("好", null)
            if (r.canOpenHistory()) b.setPositiveButton("查看记录") { _, _ ->
                startActivity(Intent(this@SettingsActivity, HistoryActivity::class.java))
            }
            b.show()
        }
    }

    /** 每点一次交出队首 BATCH_MAX 个词，交成功的记为已发送。 */
    private fun sendLexiFlow() {
        lifecycleScope.launch {
            val (ok, left) = withContext(Dispatchers.IO) {
                val q = LexiFlow.Queue(queueFile)
                val batch = q.list().take(LexiFlow.BATCH_MAX)
                val ok = LexiFlow.sendBatch(this@SettingsActivity, batch)
                if (ok) q.markSent(batch)
                ok to q.size()
            }
            showQueue(left)
            if (!ok) Toast.makeText(this@SettingsActivity, "没能打开 LexiFlow", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showQueue(n: Int) {
        bLexiFlow.text = "交给 LexiFlow（待发 $n 个英文生词）"
        bLexiFlow.isEnabled = n > 0
        bLexiFlow.visibility = View.VISIBLE
    }

    companion object {
        private const val PICK_MODEL = 1
    }
}
