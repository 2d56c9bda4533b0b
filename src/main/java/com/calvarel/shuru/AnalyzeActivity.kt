package com.calvarel.shuru

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 「分析」页：
 * 1) 文字分析与建议——云端模型生成，结果有缓存，超过 30 分钟才自动重新请求；
 * 2) 本地统计——不联网也能看：精力花在哪、微信、最容易被勾走的时段、同时段输入法里说过的话。
 * 「今天 / 近 7 天」可切换范围。
 */
class AnalyzeActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private var days = 7
    private var report: LocalReport? = null
    private var busy = false

    // 页面配色
    private val ink = Color.parseColor("#1C1B18")
    private val paper = Color.parseColor("#FAF9F6")
    private val grey = Color.parseColor("#8A8A8A")
    private val accent = Color.parseColor("#D97706")

    /**
     * The result is truncated, e.g. 14 dp at density 2.75 gives 38.5, shown as 38 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun heading(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(ink)
        setPadding(0, dp(14), 0, dp(6))
    }

    private fun body(text: String, size: Float = 14f, color: Int = Color.parseColor("#333333")) =
        TextView(this).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            setPadding(0, dp(2), 0, dp(4))
            setLineSpacing(0f, 1.25f)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        title = "分析"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The range survives recreation. It defaults to 7 days on a fresh start.
        days = savedInstanceState?.getInt("days") ?: 7

        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(10), dp(18), dp(40))
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(paper)
            addView(wrap)
        }
        setContentView(scroll)

        // —— 范围切换 + 智能分析 ——
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        bToday = Button(this).apply {
            text = "今天"
            isAllCaps = false
            setOnClickListener { switchDays(1) }
        }
        bWeek = Button(this).apply {
            text = "近 7 天"
            isAllCaps = false
            setOnClickListener { switchDays(7) }
        }
        bRun = Button(this).apply {
            text = "刷新分析"
            isAllCaps = false
            setOnClickListener { runAi(force = true) }
        }
        bar.addView(
            bToday, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = dp(6)
            }
        )
        bar.addView(
            bWeek, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = dp(6)
            }
        )
        bar.addView(bRun, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f))
        wrap.addView(bar)

        wrap.addView(heading("文字分析与建议"))
        aiStatus = body("", 13f, grey)
        wrap.addView(aiStatus)
        aiBody = TextView(this).apply {
            textSize = 15f
            setTextColor(ink)
            setLineSpacing(0f, 1.35f)
            background = GradientDrawable().apply {
                setColor(cardBg)
                cornerRadius = dp(10).toFloat()
            }
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        wrap.addView(aiBody, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })

        wrap.addView(heading("本地统计（不联网也可见）"))
        localBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        wrap.addView(localBox)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putInt("days", days)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the usage-access settings screen recomputes the
        // stats with the new permission state.
        refresh()
    }

    private fun switchDays(d: Int) {
        // Re-tapping the current range only reloads while the first report is still missing.
        if (days == d && report != null) return
        days = d
        refresh()
    }

    /**
     * Property initializers run at construction, so this is ready when onCreate uses it despite
     * being declared later.
     */
    private val cardBg = Color.parseColor("#F3EEE6")

    private fun styleTabs() {
        fun styleTab(b: Button, on: Boolean) {
            b.setTextColor(if (on) Color.WHITE else ink)
            b.background = GradientDrawable().apply {
                setColor(if (on) ink else Color.parseColor("#E6E0D6"))
                cornerRadius = dp(8).toFloat()
            }
        }
        styleTab(bToday, days == 1)
        styleTab(bWeek, days == 7)
        bRun.setTextColor(Color.WHITE)
        bRun.background = GradientDrawable().apply {
            setColor(accent)
            cornerRadius = dp(8).toFloat()
        }
    }

    private fun refresh() {
        styleTabs()
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                // If harvesting fails, the error is swallowed so the report is still built from
                // whatever was stored before.
                runCatching { UsageSync.harvest(this@AnalyzeActivity) }
                Analyze.build(this@AnalyzeActivity, days)
            }
            // Set before the cache lookup so that runAi, which returns early while report is null,
            // works once the local stats are shown.
            report = r
            renderLocal(r)

            // The cache is looked up per range, so "today" and "7 days" each keep their own
            // result.
            val cached = withContext(Dispatchers.IO) { AnalyzeApi.loadCache(this@AnalyzeActivity, days) }
            if (cached != null) {
                aiStatus.text = "上次分析：${timeFmt.format(Date(cached.ts))}（${cached.model}）"
                aiBody.text = cached.analysis
            } else if (!r.hasAnyData()) {
                aiStatus.text = "还没有足够的记录"
                aiBody.text = "先打开「使用情况访问权限」或用语音输入说几句话，再来点「刷新分析」。"
            } else if (!AnalyzeApi.configured(prefs)) {
                aiStatus.text = "未配置云端分析服务"
                aiBody.text = "本机统计已直接算好在下面。云端文字分析需要配置后端地址和访问令牌。"
            } else {
                aiStatus.text = "点右上角「刷新分析」或稍等，正在准备…"
                aiBody.text = "正在整理这${if (days == 1) "天" else " 7 天"}的使用与输入摘要…"
            }

            // Results older than 30 minutes (30 × 60,000 = 1,800,000 ms) count as stale. A missing
            // cache always counts as stale.
            val needAuto = cached == null || System.currentTimeMillis() - cached.ts > 30 * 60_000L
            // The automatic request needs data, a configured service and a missing or stale cache.
            // Tests running under Robolectric never trigger it.
            if (!AnalyzeApi.isRobolectric() && r.hasAnyData() && AnalyzeApi.configured(prefs) && needAuto) {
                runAi(force = false)
            }
        }
    }

    private fun runAi(force: Boolean) {
        // Before the first refresh finishes there is no report, so taps are ignored.
        val r = report ?: return
        // Blocks a second request while one is in flight. The flag is cleared when the request
        // returns, whether it succeeded or failed.
        if (busy) return
        if (!r.hasAnyData()) {
            aiStatus.text = "还没有记录"
            aiBody.text = "先积累一点使用记录或输入记录再分析。"
            return
        }
        if (!AnalyzeApi.configured(prefs)) {
            aiStatus.text = "未配置云端分析服务"
            aiBody.text = "当前包未配置后端地址或访问令牌，请看下面的本地统计。"
            return
        }
        // A forced run, meaning the button, still goes through under Robolectric. Only automatic
        // runs are skipped there.
        if (!force && AnalyzeApi.isRobolectric()) return

        busy = true
        bRun.isEnabled = false
        aiStatus.text = "正在请千问分析中…"
        lifecycleScope.launch {
            val resp = withContext(Dispatchers.IO) {
                AnalyzeApi.request(this@AnalyzeActivity, prefs, r)
            }
            busy = false
            bRun.isEnabled = true
            // A reply for the range left behind stays in its own cache, off this panel.
            if (r.days != days) return@launch
            if (resp.ok) {
                aiStatus.text = "刚生成（${resp.model}）"
                aiBody.text = resp.analysis
            } else {
                aiStatus.text = "文字分析暂时失败（下面的本地统计不受影响）"
                // 已有上次结果时保留它，只在状态行提示失败
                if (!aiBody.text.isNullOrBlank() && !aiBody.text.startsWith("正在整理")) {
                    aiStatus.text = "刷新失败：${resp.error} · 下面保留上次结果"
                } else {
                    aiBody.text = resp.error
                }
            }
        }
    }

    private fun renderLocal(r: LocalReport) {
        // Rebuilt from scratch on each refresh, so old rows must be cleared first.
        localBox.removeAllViews()

        if (!UsageSync.granted(this)) {
            localBox.addView(body("使用记录权限还没打开，目前只能看到输入法里的记录。", color = accent))
            localBox.addView(Button(this).apply {
                text = "去打开使用记录权限"
                isAllCaps = false
                setOnClickListener {
                    // Guarded in case no activity handles the usage-access settings intent on this
                    // device.
                    runCatching { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }
                }
            })
        }

        // The label comes from the report's own range, not the current tab.
        val range = if (r.days <= 1) "今天" else "近 ${r.days} 天"
        localBox.addView(body(
            "$range · 解锁 ${r.unlocks} 次 · 有效用机 ${UsageParse.formatDur(r.activeSec * 1000L)}",
            size = 15f, color = ink
        ))
        // Excluded launcher/lock-screen time under a minute is not worth mentioning.
        if (r.noiseSec >= 60) localBox.addView(body(
            "已自动排除系统桌面 / 锁屏停留 ${UsageParse.formatDur(r.noiseSec * 1000L)}，避免虚高。",
            size = 12f, color = grey
        ))

        // —— 精力花在哪（本地统计）——
        localBox.addView(body("精力花在哪", size = 15f, color = ink).apply { setTypeface(typeface, Typeface.BOLD) }.also {
            it.setPadding(0, dp(10), 0, dp(2))
        })
        if (r.topApps.isEmpty()) {
            localBox.addView(body("还没有应用时长数据。", size = 14f, color = grey))
        } else {
            for (t in r.topApps) {
                // Integer percent of active time, rounded down. For example, 900 s of 3600 s gives
                // 25. Zero active time shows 0 rather than dividing by zero.
                val pct = if (r.activeSec > 0) (t.sec * 100 / r.activeSec).toInt() else 0
                localBox.addView(body(
                    "• ${t.label}：${UsageParse.formatDur(t.sec * 1000L)}（${t.count} 次，约 $pct%）",
                    size = 14f
                ))
            }
        }

        // —— 微信 ——
        localBox.addView(body("微信刷了多久", size = 15f, color = ink).apply { setTypeface(typeface, Typeface.BOLD) }.also {
            it.setPadding(0, dp(10), 0, dp(2))
        })
        if (r.wechatCount == 0) {
            localBox.addView(body("这段时间没有记录到打开微信。", size = 14f, color = grey))
        } else {
            // The longest-session clause is omitted when no session length was recorded.
            val maxPart = if (r.wechatMaxSec > 0)
                "，最长一次 ${UsageParse.formatDur(r.wechatMaxSec * 1000L)}（${r.wechatMaxAt}）" else ""
            localBox.addView(body(
                "共打开 ${r.wechatCount} 次，合计 ${UsageParse.formatDur(r.wechatSec * 1000L)}$maxPart。",
                size = 14f
            ))
            localBox.addView(body(
                "注：系统只能看到打开了微信，分不出是视频号、朋友圈还是聊天。",
                size = 12f, color = grey
            ))
        }

        // —— 时间线 ——
        localBox.addView(body("最容易被勾走的时段", size = 15f, color = ink).apply { setTypeface(typeface, Typeface.BOLD) }.also {
            it.setPadding(0, dp(10), 0, dp(2))
        })
        if (r.hookHours.isEmpty()) {
            localBox.addView(body("还没有足够按小时分布的记录。", size = 14f, color = grey))
        } else {
            for (h in r.hookHours) {
                val wxPart = if (h.wechatSec > 0)
                    "，其中微信 ${UsageParse.formatDur(h.wechatSec * 1000L)}（${h.wechatCount} 次）" else ""
                // The hour fills both placeholders, e.g. 9 gives "09:00–09:59".
                localBox.addView(body(
                    "• %02d:00–%02d:59：用机 ${UsageParse.formatDur(h.totalSec * 1000L)}（切应用 ${h.switches} 次$wxPart）"
                        .format(h.hour, h.hour),
                    size = 14f
                ))
            }
        }

        // —— 同时段说过的话 ——
        localBox.addView(body("同时段输入法里说过的话（共 ${r.speechCount} 条）", size = 15f, color = ink)
            .apply { setTypeface(typeface, Typeface.BOLD) }.also { it.setPadding(0, dp(10), 0, dp(2)) })
        if (r.speechSamples.isEmpty()) {
            localBox.addView(body("这段时间没有输入记录。", size = 14f, color = grey))
        } else {
            // At most 10 samples are listed, while the heading shows the full count.
            for (s in r.speechSamples.take(10)) {
                val wx = if (s.nearWechat) " [微信前后]" else ""
                localBox.addView(body("${s.time} · ${s.app}$wx：${s.text}", size = 13f, color =
                    if (s.nearWechat) accent else Color.parseColor("#333333")))
            }
        }
    }

    /**
     * Formats the cache timestamp, in epoch milliseconds, in the device's time zone.
     */
    private val timeFmt = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)

    private lateinit var aiBody: TextView
    private lateinit var aiStatus: TextView
    private lateinit var localBox: LinearLayout
    private lateinit var bToday: Button
    private lateinit var bWeek: Button
    private lateinit var bRun: Button
}
