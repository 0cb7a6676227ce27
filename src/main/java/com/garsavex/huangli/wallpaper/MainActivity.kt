/*
 * Builds the settings screen entirely in code and rebuilds it with render() after each choice, so
 * every row shows what WallpaperPrefs holds at that moment. onCreate builds the first view, starts
 * a background licence check and a silent update check, and re-arms the daily renewal if a static
 * wallpaper was applied before. Theme, target and scope rows write to WallpaperPrefs and then
 * re-render, while locked theme and target choices only toast a message ending in 激活后可用. Setting
 * the wallpaper and activating both run on plain threads and post their toasts back with
 * runOnUiThread.
 */
package com.garsavex.huangli.wallpaper

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * 设置页（启动入口）：选皮肤、随机换肤、壁纸去向、随机范围与每日轮换、设为今日壁纸、激活尊享版、检查更新。
 * 视图在代码中构建，每次改动后按已存设置重建。
 */
class MainActivity : Activity() {

    /**
     * Created once in onCreate, before the first render, and kept across renders so that typed
     * text survives every rebuild of the screen.
     */
    private lateinit var codeInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        codeInput = EditText(this).apply { hint = "激活码（格式如 HL-XXXX-XXXX）" }
        render()
        ProLicenseManager.verifyInBackground(this)
        UpdateChecker.checkForUpdate(this, silent = true)
        // 之前设过静态壁纸：重新武装午夜闹钟与兜底任务
        if (WallpaperPrefs.isStaticApplied(this)) DailyUpdateReceiver.scheduleAll(this)
    }

    private fun render() {
        // Read once per render and used only by the target rows' canUseTarget check; the random
        // buttons and the switch do not use it.
        val isPro = WallpaperPrefs.isProActivated(this)
        val pad = dp(16)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val theme = WallpaperPrefs.getTheme(this)
        for (season in WallpaperSeason.entries) {
            root.addView(header("${season.title}（${season.subtitle}）"))
            for (t in season.themes()) {
                val unlocked = WallpaperPrefs.isThemeUnlocked(this, t)
                // Locked themes stay listed with （尊享） appended, and tapping one only shows a
                // toast; option() still re-renders afterwards.
                root.addView(option("${t.title}${if (unlocked) "" else "（尊享）"}  ${t.subtitle}", t == theme) {
                    if (unlocked) WallpaperPrefs.setTheme(this, t) else toast("该皮肤为尊享款，激活后可用")
                })
            }
            root.addView(button("${season.shortName}内随机一款") { random { WallpaperPrefs.pickRandomInSeason(this, season) } })
        }
        root.addView(button("按随机范围换一款") { random { WallpaperPrefs.pickRandomOtherTheme(this) } })

        root.addView(header("壁纸去向"))
        val target = WallpaperPrefs.getApplyTarget(this)
        for (t in ApplyTarget.entries) {
            root.addView(option(t.label, t == target) {
                if (WallpaperPrefs.canUseTarget(t, isPro)) WallpaperPrefs.setApplyTarget(this, t)
                else toast("同时改桌面为尊享功能，激活后可用")
            })
        }

        root.addView(header("随机与轮换"))
        val scope = WallpaperPrefs.getRandomScope(this)
        for (s in RandomScope.entries) {
            root.addView(option(s.label, s == scope) { WallpaperPrefs.setRandomScope(this, s) })
        }
        // The switch writes the preference directly and does not re-render or check Pro; its state
        // is read back on the next render.
        root.addView(Switch(this).apply {
            text = "每天零点后自动换一款皮肤（尊享）"
            isChecked = WallpaperPrefs.isAutoRotateDaily(this@MainActivity)
            setOnCheckedChangeListener { _, on -> WallpaperPrefs.setAutoRotateDaily(this@MainActivity, on) }
        })
        root.addView(button(getString(R.string.btn_set_wallpaper)) { setWallpaper() })

        root.addView(header(if (isPro) "尊享版已激活" else "激活尊享版"))
        (codeInput.parent as? ViewGroup)?.removeView(codeInput)
        root.addView(codeInput)
        root.addView(button("激活") { activate() })
        root.addView(button("检查更新") { UpdateChecker.checkForUpdate(this, silent = false) })
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /** 随机池含尊享款，免费版同样不可用。 */
    private fun random(pick: () -> WallpaperTheme) {
        // The Pro check runs before pick(), so a free user's tap changes no preference.
        if (!WallpaperPrefs.isProActivated(this)) {
            toast("随机换肤含尊享款，激活后可用")
            return
        }
        // pick() both stores the new theme and returns it; the screen is re-rendered here because
        // button(), unlike option(), does not call render().
        toast("已换为：${pick().title}")
        render()
    }

    private fun setWallpaper() {
        val app = applicationContext
        // applyToday runs on a worker thread, and the application context is captured so that the
        // thread does not hold the activity.
        Thread {
            val ok = StaticWallpaper.applyToday(app)
            // The midnight renewal is armed only after a successful apply, so a failed apply
            // schedules nothing.
            if (ok) DailyUpdateReceiver.scheduleAll(app)
            runOnUiThread { toast(if (ok) "已设为今日壁纸，每天零点后自动更新" else "设置壁纸失败，请重试") }
        }.start()
    }

    private fun activate() {
        // The code is read on the UI thread before the worker starts, because the worker must not
        // touch the view.
        val code = codeInput.text.toString()
        Thread {
            val result = ProLicenseManager.activate(applicationContext, code)
            runOnUiThread {
                toast(result.message)
                // Only a successful activation re-renders, which changes the header to 尊享版已激活 and
                // lets the gated options through.
                if (result.ok) render()
            }
        }.start()
    }

    private fun header(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f
        setPadding(0, dp(12), 0, 0)
    }

    private fun option(label: String, chosen: Boolean, onPick: () -> Unit) = TextView(this).apply {
        text = "${if (chosen) "●" else "○"} $label"
        textSize = 15f
        setPadding(0, dp(8), 0, 0)
        // Every option tap re-renders after onPick, so the ●/○ marks follow the stored choice even
        // when onPick only shows a toast.
        setOnClickListener {
            onPick()
            render()
        }
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    /**
     * Converts dp to pixels and truncates the result: at density 3.0, dp(16) gives 48.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
