/*
 * Checks a full URL, host or IP against three tab-separated asset lists that are loaded once into
 * in-memory maps. ensureLoaded must finish before inspect or stats mean anything, because until
 * then every lookup misses and inspect returns CLEAN. inspect first looks up the SHA-1 of the
 * whole trimmed input in the exact-URL table. On a miss it extracts a host and checks the block
 * map and then the warn map. stats and capabilityNote report the sizes of the same maps.
 */
package com.evvoro.engine

import android.content.Context
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地链接查杀引擎：
 *
 * 完整 URL 的 SHA-1 出现在**恶意分发名单**中时给出判定：
 *  - 在线（仍为活跃分发）→ BLOCK（明确恶意，建议立即停止访问并删除已下载文件）
 *  - 离线（曾分发，已标记离线）→ WARN（建议勿访问）
 * 主机维度：命中专属恶意主机 → BLOCK；共享/CDN 主机 → **仅提示风险（WARN）**。
 *
 * **注意**：普通 Android 应用无法阻断其他应用的网络连接，因此不宣称“内核级强拦截”。
 */
object InterceptEngine {
    enum class Verdict { BLOCK, WARN, CLEAN }

    /**
     * target holds the trimmed input for exact hits and CLEAN results, but the extracted lowercase
     * host for host-level hits.
     */
    data class Hit(
        val verdict: Verdict,
        val target: String,           // host/url 命中目标
        val category: String = "",
        val severity: String = "",
        val online: Boolean = false,
        val evidence: String = "",
        val advice: String = "",
    )

    private data class ExactMeta(val severity: String, val category: String, val status: String, val hostKind: String, val sample: String)
    private data class HostMeta(val isIp: Boolean, val severity: String, val category: String, val hits: Int)

    /**
     * Keys come from the first column of url_exact.txt and only match when they are lowercase hex
     * digests like those sha1 produces.
     */
    private val exactMap = HashMap<String, ExactMeta>(20000)
    private val blockMap = HashMap<String, HostMeta>(900)
    private val warnMap = HashMap<String, Int>(8)          // 共享/CDN 主机（仅提示）
    /**
     * Volatile, so the lock-free check in ensureLoaded sees the write made inside the lock.
     */
    @Volatile private var loaded = false
    @Volatile private var onlineBlockCount = 0

    suspend fun ensureLoaded(context: Context) {
        if (loaded) return
        // The second check inside the lock stops a coroutine that waited on the lock from reading
        // the assets again, which would double onlineBlockCount.
        withContext(Dispatchers.IO) { synchronized(this@InterceptEngine) {
            if (loaded) return@withContext
            val ctx = context.applicationContext
            // An exception from any asset stops further reading without propagating; entries read
            // before it stay, and loaded is still set.
            runCatching {
                ctx.assets.open("url_exact.txt").bufferedReader().forEachLine { line ->
                    if (line.isBlank() || line.startsWith("#")) return@forEachLine
                    val p = line.split('\t')
                    // Lines with fewer than six fields are skipped, and a repeated hash keeps the
                    // last line.
                    if (p.size >= 6) exactMap[p[0]] = ExactMeta(p[1], p[2], p[3], p[4], p[5])
                }
                ctx.assets.open("block_hosts.txt").bufferedReader().forEachLine { line ->
                    if (line.isBlank() || line.startsWith("#")) return@forEachLine
                    val p = line.split('\t')
                    if (p.size >= 5) {
                        val hits = p[4].toIntOrNull() ?: 1
                        // An IP is marked by column 1 equal to "1". A non-numeric hit count such
                        // as "abc" becomes 1.
                        blockMap[p[0]] = HostMeta(p[1] == "1", p[2], p[3], hits)
                        // 专属恶意主机均为在线分发主机，在线高危即 CRITICAL 档
                        if (p[2] == "CRITICAL") onlineBlockCount++
                    }
                }
                ctx.assets.open("warn_hosts.txt").bufferedReader().forEachLine { line ->
                    if (line.isBlank() || line.startsWith("#")) return@forEachLine
                    val p = line.split('\t')
                    if (p.size >= 2) warnMap[p[0]] = p[1].toIntOrNull() ?: 0
                }
            }
            loaded = true
        } }
    }

    fun isLoaded() = loaded
    fun stats() = Stats(exactMap.size, blockMap.size, warnMap.size, onlineBlockCount)

    data class Stats(val exactUrls: Int, val blockHosts: Int, val warnHosts: Int, val onlineBlock: Int)

    /**
     * 判定输入：可为完整 URL（最可靠）或主机/IP（仅主机级判定）。
     * - 完整 URL：SHA1 命中且在线→拦截；命中但已离线→仅告警。
     * - 主机/IP：查 blockMap（明确恶意主机→拦截）/ warnMap（共享主机→告警）。
     */
    fun inspect(raw: String): Hit {
        // Trimming means surrounding spaces don't change the digest, but any other difference,
        // such as letter case or a trailing slash, does.
        val s = raw.trim()
        if (s.isBlank()) return Hit(Verdict.CLEAN, s)

        // 1) 完整 URL 的精确哈希
        val h = sha1(s)
        exactMap[h]?.let { meta ->
            val online = meta.status == "online"
            return Hit(
                if (online) Verdict.BLOCK else Verdict.WARN, s,
                meta.category, meta.severity, online,
                meta.sample,
                if (online) "该完整链接在恶意分发库中且仍在线，请立即停止访问并删除已下载文件。"
                else "该链接曾出现在恶意分发库中，目前已标记为离线，仍建议不要访问。",
            )
        }

        // 2) 主机/IP 维度（用于阻断 + 共享主机告警）
        val host = hostOf(s) ?: return Hit(Verdict.CLEAN, s)
        // Block hosts are checked before warn hosts, so a host listed in both gets BLOCK.
        blockMap[host]?.let { bm ->
            return Hit(
                Verdict.BLOCK, host, bm.category, bm.severity, true,
                "该主机在库中命中 ${bm.hits} 个",
                "这是已知恶意分发服务器主机的直连地址，建议立即断开，不要从该地址下载任何文件。",
            )
        }
        // Shared-host hits always report category SHARED_HOST, severity MEDIUM, online true and
        // empty advice.
        warnMap[host]?.let { wn ->
            return Hit(
                Verdict.WARN, host, "SHARED_HOST", "MEDIUM", true,
                "该主机为共享/CDN 域名，库中有 $wn 个",
                "",
            )
        }
        return Hit(Verdict.CLEAN, s)
    }

    /** 链接查杀能力边界（请如实转述，不要夸大） */
    fun capabilityNote(): String = """
        AISD 的链接查杀能力边界（请如实转述，不要夸大）：
        - 库容量：精确恶意 URL ${exactMap.size} 条，可零误伤拦截的在线专属主机 ${blockMap.size} 个，共享主机告警 ${warnMap.size} 个。
        - 判定分三档：命中精确 URL 或在线专属主机=明确恶意（BLOCK）；命中共享/CDN 主机=仅提示风险（WARN，不硬拦）；未命中=放行。
        - Android 沙箱限制：普通应用无法真正阻断其他应用联网，AISD 不宣称「内核级强拦截」，而是提供事前查杀+事后处置建议+新装监听守护。
    """.trimIndent()

    // —— 工具 —— //
    private fun hostOf(s: String): String? {
        var t = s.trim()
        t = t.replaceFirst(Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://"), "")
            .substringBefore('/').substringBefore('?').substringBefore('#')
        val at = t.indexOf('@')
        // Drops everything up to and including the first '@'.
        if (at >= 0) t = t.substring(at + 1)
        // Only a single colon is treated as a port, so "Example.com:8080" becomes "example.com".
        // Input with several colons keeps them all.
        if (t.count { it == ':' } == 1) t = t.substringBefore(':')
        if (t.isBlank()) return null
        return t.lowercase()
    }

    private fun sha1(s: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        // Each byte becomes two lowercase hex digits, giving 40 characters.
        return md.digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
