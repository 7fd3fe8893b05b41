/*
 * Loads two pipe-separated asset files once into in-memory maps, then answers hash and
 * network-indicator lookups against them. Callers must await ensureLoaded first; before that the
 * maps are empty and every lookup returns null. checkApk hashes a file with SHA-256 and then MD5
 * and looks each digest up. lookupHost tries the raw key, then the extracted host, then the key
 * without its scheme.
 */
package com.evvoro.engine

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地病毒情报库。
 *  - 文件哈希（MD5/SHA-256）：命中 = 已知恶意软件，给出家族名
 *  - 网络 IOC（恶意域名/链接/IP）：命中 = 已知恶意分发源
 * 库在后台一次读入内存；检测时对 APK/文件算哈希比对、对链接做 IOC 核验。
 */
object VirusIntel {

    data class HashHit(val malware: String, val conf: Int)
    data class HostHit(val malware: String, val threatType: String, val value: String, val conf: Int)

    /**
     * Keys are lowercase; the capacity only presizes the table and is not a limit.
     */
    private val hashMap = HashMap<String, HashHit>(16000)
    private val hostMap = HashMap<String, HostHit>(16000)
    @Volatile private var loaded = false

    suspend fun ensureLoaded(context: Context) {
        // The volatile flag lets callers skip the IO dispatch once loading is done.
        if (loaded) return
        withContext(Dispatchers.IO) { synchronized(this@VirusIntel) {
            // Another caller may have finished loading while this one waited for the lock, so
            // check again before reading the assets.
            if (loaded) return@withContext
            // 两个资源文件在同一次尝试中读取：哈希库失败时不再读取 IOC 库，但仍标记为已载入
            runCatching {
                context.applicationContext.assets.open("virus_hashes.txt").use { ins ->
                    ins.bufferedReader().forEachLine { line ->
                        if (line.isBlank()) return@forEachLine
                        val p = line.split('|')
                        // Lines with fewer than three fields are skipped, a non-numeric confidence
                        // becomes 0, and a repeated digest keeps the later line.
                        if (p.size >= 3) hashMap[p[0].lowercase()] = HashHit(p[1], p[2].toIntOrNull() ?: 0)
                    }
                }
                context.applicationContext.assets.open("virus_hosts.txt").use { ins ->
                    ins.bufferedReader().forEachLine { line ->
                        if (line.isBlank()) return@forEachLine
                        val p = line.split('|')
                        if (p.size >= 4) {
                            val rec = HostHit(p[1], p[2], p[0], p[3].toIntOrNull() ?: 0)
                            hostMap[p[0].lowercase()] = rec
                            hostOf(p[0])?.let { hostMap[it.lowercase()] = rec }
                        }
                    }
                }
            }
            loaded = true
        } }
    }

    fun isLoaded() = loaded
    fun hashCount() = hashMap.size
    fun hostCount() = hostMap.size

    /** 文件哈希查库 */
    fun lookupHash(hash: String): HashHit? = hashMap[hash.lowercase()]

    /** 网络 IOC 查库：传入域名/URL/IP，返回命中或 null */
    fun lookupHost(raw: String): HostHit? {
        val k = raw.trim().lowercase()
        hostMap[k]?.let { return it }
        hostOf(raw)?.let { h -> hostMap[h.lowercase()]?.let { return it } }
        val noScheme = k.removePrefix("https://").removePrefix("http://").substringBefore('/')
        return hostMap[noScheme]
    }

    /** 库概览文案 */
    fun brief(): String =
        "本地病毒情报库已载入：文件哈希特征 ${hashCount()} 条，网络 IOC（域名/URL/IP）${hostCount()} 条。" +
        "对已判定为可疑的应用会做哈希签名比对，命中即标注恶意家族；链接查杀也复用该库做已知恶意分发源核验。"

    /** 对一个 APK 文件算 SHA-256 / MD5 比对情报库 */
    fun checkApk(path: String): HashHit? {
        // If the file cannot be read, the result is null and MD5 is not tried.
        val sha = sha256Of(path) ?: return null
        lookupHash(sha)?.let { return it }
        val md5 = md5Of(path)
        if (md5 != null) lookupHash(md5)?.let { return it }
        return null
    }

    private fun sha256Of(path: String): String? = hashFile(path, "SHA-256")
    private fun md5Of(path: String): String? = hashFile(path, "MD5")

    /**
     * Any read or digest failure yields null instead of throwing.
     */
    private fun hashFile(path: String, algo: String): String? = runCatching {
        val md = MessageDigest.getInstance(algo)
        FileInputStream(File(path)).use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, which matches the lowercased keys.
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    private fun hostOf(s: String): String? {
        var t = s.trim()
        t = t.replaceFirst(Regex("^https?://"), "")
        t = t.replaceFirst(Regex("^www\\."), "")
        val slash = t.indexOf('/')
        if (slash >= 0) t = t.substring(0, slash)
        val at = t.indexOf('@')
        if (at >= 0) t = t.substring(at + 1)
        // A text with several colons, such as an IPv6 address, keeps its colons.
        if (t.count { it == ':' } == 1) t = t.substringBefore(':')
        return t.ifBlank { null }
    }
}
