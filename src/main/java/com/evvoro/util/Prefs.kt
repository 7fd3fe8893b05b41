/*
 * Keeps app settings, the last scan's summary, time and audit text, assistant history and two
 * package-name sets in a private SharedPreferences file so they survive restarts. Nothing is
 * cached in the object: each getter reads its key with a fallback default, and each setter writes
 * asynchronously with apply(). The mask alpha setter clamps its input to 0.3–0.95, so 1.2 is
 * stored as 0.95, but the getter returns whatever is stored. buildScanSummary reads no preferences
 * and only turns an app list into counts by risk level.
 */
package com.evvoro.util

import android.content.Context
import com.evvoro.engine.AppInfo
import com.evvoro.engine.RiskLevel

/**
 * 偏好设置与快照持久化，保证重启不丢失数据。
 */
class Prefs(context: Context) {

    /**
     * ScanStore opens this same file name, so both classes share one store and their keys must
     * stay distinct.
     */
    private val sp = context.getSharedPreferences("aisd_prefs", Context.MODE_PRIVATE)

    // ========= 资源调用开关 =========
    var useLocalP: Boolean
        get() = sp.getBoolean("use_local_p", true)
        set(v) = sp.edit().putBoolean("use_local_p", v).apply()

    /**
     * Both local switches default to on, while the cloud switch defaults to off until it is set.
     */
    var useLocalB: Boolean
        get() = sp.getBoolean("use_local_b", true)
        set(v) = sp.edit().putBoolean("use_local_b", v).apply()

    var useCloud: Boolean
        get() = sp.getBoolean("use_cloud", false)
        set(v) = sp.edit().putBoolean("use_cloud", v).apply()

    // ========= 主题 =========
    var theme: String
        get() = sp.getString("theme", "pixel") ?: "pixel"
        set(v) = sp.edit().putString("theme", v).apply()

    // ========= 连接云端大模型 =========
    var provider: String
        get() = sp.getString("ai_provider", "offline") ?: "offline"
        set(v) = sp.edit().putString("ai_provider", v).apply()

    var apiKey: String
        get() = sp.getString("api_key", "") ?: ""
        set(v) = sp.edit().putString("api_key", v).apply()

    /**
     * The ?: fallback only applies when a stored value is null; if the key is absent, getString
     * already returns the given default.
     */
    var endpoint: String
        get() = sp.getString("endpoint", "https://api.openai.com/v1/chat/completions") ?: ""
        set(v) = sp.edit().putString("endpoint", v).apply()

    var model: String
        get() = sp.getString("model", "gpt-4o-mini") ?: ""
        set(v) = sp.edit().putString("model", v).apply()

    // ========= 实时监控 =========
    var realtimeOn: Boolean
        get() = sp.getBoolean("realtime_on", false)
        set(v) = sp.edit().putBoolean("realtime_on", v).apply()

    // ========= 遮蔽幕透明度 =========
    var maskAlpha: Float
        get() = sp.getFloat("mask_alpha", 0.62f)
        set(v) = sp.edit().putFloat("mask_alpha", v.coerceIn(0.3f, 0.95f)).apply()

    // ========= 智能体知识库：检测后存储摘要与快照 =========
    var lastScanSummary: String
        get() = sp.getString("last_scan_summary", "") ?: ""
        set(v) = sp.edit().putString("last_scan_summary", v).apply()

    /**
     * Reads 0 until a time has been written.
     */
    var lastScanTime: Long
        get() = sp.getLong("last_scan_time", 0L)
        set(v) = sp.edit().putLong("last_scan_time", v).apply()

    var lastAudit: String
        get() = sp.getString("last_audit", "") ?: ""
        set(v) = sp.edit().putString("last_audit", v).apply()

    var assistantHistory: String
        get() = sp.getString("assistant_history", "") ?: ""
        set(v) = sp.edit().putString("assistant_history", v).apply()

    // ========= 已隔离 / 已忽略应用包名集合 =========
    private fun stringSet(key: String): MutableSet<String> =
        (sp.getStringSet(key, emptySet()) ?: emptySet()).toMutableSet()

    /**
     * stringSet returns a copy of the stored set. Editing that copy and putting it back is what
     * makes the change persist, because a modified original instance can be treated as unchanged.
     */
    fun isQuarantined(pkg: String): Boolean = stringSet("quarantined").contains(pkg)
    fun addQuarantined(pkg: String) {
        val s = stringSet("quarantined")
        s.add(pkg)
        // Adding a package that is already present leaves the set the same, but it is still
        // written back.
        sp.edit().putStringSet("quarantined", s).apply()
    }

    fun removeQuarantined(pkg: String) {
        val s = stringSet("quarantined")
        // Removing a package that is absent writes back an unchanged set.
        s.remove(pkg)
        sp.edit().putStringSet("quarantined", s).apply()
    }

    fun isIgnored(pkg: String): Boolean = stringSet("ignored").contains(pkg)

    fun addIgnored(pkg: String) {
        val s = stringSet("ignored")
        s.add(pkg)
        sp.edit().putStringSet("ignored", s).apply()
    }

    fun removeIgnored(pkg: String) {
        val s = stringSet("ignored")
        s.remove(pkg)
        sp.edit().putStringSet("ignored", s).apply()
    }

    /**
     * Callers get a fresh copy on each call, so changing it does not touch stored data.
     */
    fun quarantinedList(): Set<String> = stringSet("quarantined")

    fun ignoredList(): Set<String> = stringSet("ignored")

    /**
     * 构造检测后供智能体对话使用的摘要语句。
     */
    fun buildScanSummary(apps: List<AppInfo>): String {
        val total = apps.size
        // groupBy leaves out levels with no apps, which is why each lookup below falls back to an
        // empty list.
        val byLevel = apps.groupBy { it.risk }
        val high = byLevel[RiskLevel.HIGH] ?: emptyList()
        val mid = byLevel[RiskLevel.MID] ?: emptyList()
        val low = byLevel[RiskLevel.LOW] ?: emptyList()
        val sb = StringBuilder()
        // For 10 apps with 2 HIGH, 3 MID and 5 LOW, the text is "本机共安装 10 个应用。其中高风险 2 个，中风险 3
        // 个，低风险 5 个。" followed by the high-risk list. An empty list gives all zeros and no list.
        sb.append("本机共安装 $total 个应用。")
        sb.append("其中高风险 ${high.size} 个，中风险 ${mid.size} 个，低风险 ${low.size} 个。")
        if (high.isNotEmpty()) {
            sb.append("高风险应用（包名）：")
            // Package names are joined with 、 in the order they appear in the input.
            sb.append(high.joinToString("、") { it.packageName })
            sb.append("。")
        }
        return sb.toString()
    }
}
