/*
 * Loads a bundled JSON array of malicious download URLs once into a list and a host index, then
 * answers lookups by exact case-insensitive URL and falls back to host. Until ensureLoaded runs,
 * lookup, count and brief see empty collections. Loading is synchronized, but reads take no lock.
 */
package com.evvoro.engine

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * 随包离线 URL 恶意下载源黑名单（assets/android_threat_urls.json），来源 Abuse.ch URLHaus。
 * 首次调用 ensureLoaded 时懒加载。
 */
object UrlThreatDb {
    private const val ASSET = "android_threat_urls.json"

    data class ThreatUrl(
        val url: String = "",
        @SerializedName("urlStatus") val urlStatus: String = "",
        @SerializedName("threatType") val threatType: String = "",
        @SerializedName("malwareFamily") val malwareFamily: String = "",
        val tags: List<String> = emptyList(),
        val reference: String = "",
        val firstSeen: String = "",
        val lastOnline: String = "",
    )

    private var loaded = false
    private val entries = mutableListOf<ThreatUrl>()
    private val byHost = mutableMapOf<String, ThreatUrl>()

    @Synchronized
    fun ensureLoaded(ctx: Context) {
        if (loaded) return
        try {
            ctx.assets.open(ASSET).bufferedReader().use { r ->
                val arr = Gson().fromJson(r, Array<ThreatUrl>::class.java) ?: emptyArray()
                entries.addAll(arr)
                for (t in arr) {
                    val h = hostOf(t.url)
                    // The first record seen for a host wins, and later records with the same host
                    // are skipped.
                    if (h.isNotBlank() && !byHost.containsKey(h)) byHost[h] = t
                }
            }
        } catch (_: Throwable) {
            // 资源缺失或解析失败时静默忽略
        }
        // This is set even after a failed read, so loading is never retried and the lists stay
        // empty.
        loaded = true
    }

    fun count() = entries.size
    fun hostCount() = byHost.size

    /** 精确匹配（大小写不敏感），退化为按域名匹配；都没有返回 null。 */
    fun lookup(rawUrl: String): ThreatUrl? {
        val u = rawUrl.trim()
        // Linear scan over every entry, before the cheaper host map lookup.
        entries.firstOrNull { it.url.equals(u, true) }?.let { return it }
        val h = hostOf(u)
        if (h.isNotBlank()) byHost[h]?.let { return it }
        return null
    }

    fun brief(): String =
        "内置恶意下载源黑名单：覆盖 ${entries.size} 条已知安卓恶意 APK 分发链接 / ${byHost.size} 个域名（来源 Abuse.ch URLHaus 威胁情报，随包离线可用）。"

    private fun hostOf(u: String): String {
        var s = u.trim()
        val scheme = s.indexOf("://"); if (scheme >= 0) s = s.substring(scheme + 3)
        val slash = s.indexOfAny(charArrayOf('/', '?', '#')); if (slash >= 0) s = s.substring(0, slash)
        val at = s.indexOf('@'); if (at >= 0) s = s.substring(at + 1)
        if (s.count { it == ':' } == 1) s = s.substringBefore(':')
        return s
    }
}
