package com.evvoro.engine

import java.io.File
import java.util.zip.ZipFile
import kotlin.math.max
import kotlin.math.min

/**
 * DEX byte-level malicious signature scan (no sandbox, no dynamic execution, fully local).
 *
 * APK is a zip; classes*.dex inside carry dictionary entries (class names, strings). A changed byte
 * breaks the full-file SHA-256 hash, but the class names, method names and string constants the
 * code itself relies on usually stay, so they are matched here as byte signatures.
 *
 * Boundary: this is signature matching, not malware classification; the signature list is built in,
 * auditable and reproducible, and can't guarantee 100% coverage of all variants.
 * Hits are split into strong and weak signals.
 */
object DexScan {

    /** Scan outcome: matched signature descriptions, split into strong and weak signals. */
    data class Result(
        /** Strong signals: descriptions of matched signatures listed in HARD_SIGNATURES */
        val hardHits: List<String> = emptyList(),
        /** Weak signals: descriptions of the other matched signatures */
        val softHits: List<String> = emptyList(),
        val scannedBytes: Long = 0L
    ) {
        /**
         * Only strong hits count here. Weak hits alone leave this false, while hasAnyHit is true.
         */
        val isHardHit: Boolean get() = hardHits.isNotEmpty()
        val hasAnyHit: Boolean get() = hardHits.isNotEmpty() || softHits.isNotEmpty()
    }

    /** Byte-level signature: pattern -> fixed description. */
    private val SIGNATURES: List<Pair<String, String>> = listOf(
        // ---- hardening shells (strong) ----
        "Lcom/qihoo/util/QHClassHelper;" to "360加固残留壳标识（伪装加固壳二次打包）",
        "Lcom/secshell/secData;" to "梆梆加固壳标识（隐藏真实 dex）",
        "Lcom/secapk/secData;" to "梆梆旧版壳标识",
        // ---- dynamic loading (DexClassLoader strong, PathClassLoader weak) ----
        "DexClassLoader" to "动态加载 DEX（可隐藏真实代码，绕过静态检查）",
        "dalvik.system.DexClassLoader" to "动态加载 DEX（可隐藏真实代码）",
        "PathClassLoader" to "自定义类加载器",
        // ---- root payload (strong) ----
        "/system/bin/su" to "提权调用 su",
        "su -c" to "提权执行 root 命令",
        "system/xbin/su" to "提权调用 su",
        // ---- root tools / indicators (weak) ----
        "busybox" to "调用 busybox（root 环境常见）",
        "/system/app/Superuser.apk" to "检测/调用 Superuser（root 管理器）",
        "ro.debuggable" to "检测调试标志（用于规避分析）",
        "ro.build.tags" to "检测构建标签（用于判断是否为测试机）",
        // ---- ransom-ware keywords ----
        ".locked" to "勒索软件锁文件扩展名",
        "How_to_decrypt" to "勒索解密提示文件名",
        "Your_files_are_encrypted" to "勒索文案",
        "send 1 BTC" to "勒索付款提示",
        "crypto_ransom" to "勒索标记",
        // ---- high-risk APIs / dangerous calls ----
        "pm install" to "静默安装命令",
        "chmod 777" to "修改文件权限为全开放",
        "chmod 7777" to "修改文件权限为全开放",
        "getRuntime().exec" to "执行 shell 命令",
        "Landroid/webkit/WebView;" to "内嵌 WebView（常用于钓鱼页面）",
        "addJavascriptInterface" to "WebView JS 桥（可被网页反向调用）",
        "loadUrl(\"javascript:" to "执行注入的 JavaScript",
        // ---- sensitive privacy calls ----
        "getDeviceId" to "读取设备标识",
        "getSubscriberId" to "读取 IMSI",
        "getLine1Number" to "读取手机号",
        "SmsManager" to "发送短信（扣费/传播）",
        "ContentResolver" to "内容访问（联系人/短信/通话）",
        "READ_SMS" to "读取短信",
        // ---- anti-uninstall / device admin (weak) ----
        "DeviceAdminReceiver" to "申请设备管理器（抗卸载）",
        "BIND_DEVICE_ADMIN" to "设备管理器绑定",
    )

    /** Signatures whose hits count as strong signals; all others count as weak. */
    private val HARD_SIGNATURES = setOf(
        "Lcom/qihoo/util/QHClassHelper;",      // 360 壳 residue
        "Lcom/secshell/secData;",               // 梆梆壳 residue (hidden real dex)
        "Lcom/secapk/secData;",                 // 梆梆 old shell
        "DexClassLoader",                       // dynamic loading (real code hidden outside main dex)
        "dalvik.system.DexClassLoader",
        "/system/bin/su",                       // root payload escalation
        "su -c",
        "system/xbin/su",
        "pm install",                           // silent install
        "Your_files_are_encrypted",             // ransom copy
        "How_to_decrypt",
        "crypto_ransom",
    )

    /** Per-dex byte read ceiling, limits memory use. */
    private const val MAX_DEX_BYTES = 512L * 1024   // 512KB
    private const val BLOCK = 64 * 1024              // 64KB read chunks

    /**
     * Scan single APK. Block read the first MAX_DEX_BYTES of each classes*.dex, decode as ISO-8859-1,
     * string.contains(pattern) then record hit. Return empty result on missing/corrupted file (don't interrupt scanning pipeline).
     */
    fun scanApk(apkPath: String): Result {
        // Any exception, including a corrupt zip or a read error, becomes an empty Result, which
        // looks the same as a scan with no hits.
        return runCatching { scanApkInner(apkPath) }.getOrElse { Result() }
    }

    private fun scanApkInner(apkPath: String): Result {
        val f = File(apkPath)
        // Files under 1024 bytes are rejected without opening the zip.
        if (!f.isFile || f.length() < 1024) return Result()
        // Two signatures can share a description, such as both su paths, so sets keep each
        // description once. Insertion order follows SIGNATURES order, then dex name order.
        val hard = linkedSetOf<String>()   // Keep order dedupe
        val soft = linkedSetOf<String>()
        var scanned = 0L
        ZipFile(f).use { zip ->
            val dexEntries = zip.entries().asSequence()
                .filter { !it.isDirectory && it.name.startsWith("classes") && it.name.endsWith(".dex") }
                .sortedBy { it.name }   // stable order by entry name
                .toList()
            // Returning from inside use still closes the zip.
            if (dexEntries.isEmpty()) return Result()
            for (entry in dexEntries) {
                // ZipEntry.size is -1 when the archive does not record it, so such entries, like
                // empty ones, give a non-positive cap and are skipped. A 1,200,000-byte dex gives
                // a cap of 524,288, read as 8 blocks of 65,536.
                val cap = min(entry.size, MAX_DEX_BYTES)
                if (cap <= 0) continue
                val bytes = zip.getInputStream(entry).use { st ->
                    val acc = ByteArrayBuffer(cap.toInt())
                    val buf = ByteArray(BLOCK)
                    var total = 0L
                    while (total < cap) {
                        // The request never exceeds what remains under cap, so total never passes
                        // cap and the buffer never overflows.
                        val want = min(BLOCK.toLong(), cap - total).toInt()
                        val n = st.read(buf, 0, want)
                        // A short read is fine and the loop simply continues. End of stream ends
                        // the loop early.
                        if (n <= 0) break
                        acc.write(buf, n)
                        total += n
                    }
                    acc.toByteArray()
                }
                if (bytes.isEmpty()) continue
                // Counts bytes actually read, not the declared entry sizes.
                scanned += bytes.size
                // Decode string with ISO-8859-1 (1:1 byte->char, substring match unaffected by UTF-8 decode failures)
                val text = String(bytes, Charsets.ISO_8859_1)
                // A signature that straddles the 512KB cutoff is not found. A text holding
                // "dalvik.system.DexClassLoader" also matches "DexClassLoader", so both
                // descriptions are recorded.
                for ((sig, desc) in SIGNATURES) {
                    if (text.contains(sig)) {
                        if (sig in HARD_SIGNATURES) hard.add(desc) else soft.add(desc)
                    }
                }
                // Stops after the first dex, in name order, that yields a strong hit. Every hit in
                // that dex is kept, but weak hits in later dex files are never collected.
                if (hard.isNotEmpty()) break  // Already hit definite, stop scanning remaining slices
            }
        }
        return Result(hard.toList(), soft.toList(), scanned)
    }
    fun capabilityNote(): String =
        "AISD 的字节码查杀原理：恶意 APK 改动一个字节，SHA-256 就变了，哈希库会失效；" +
        "但恶意代码里的类名、方法名、字符串常量通常改不掉（它自己要用）。因此 AISD 用" +
        "「哈希定家族 + 字节码特征定同类」双层判定：强特征命中判实锤，弱特征仅提示。" +
        "边界：这不是机器学习黑盒，规则全部内置在安装包里、用户可审阅、可离线复现；" +
        "但也不能保证 100% 识别所有变种，不要向用户做绝对化承诺。"
    /** Minimal growable byte buffer, never grows beyond cap bytes. */
    private class ByteArrayBuffer(private val cap: Int) {
        /**
         * The first allocation is at most one block, so small dex files stay small.
         */
        private var buf = ByteArray(min(cap, BLOCK))
        private var size = 0
        fun write(src: ByteArray, n: Int) {
            if (size + n > buf.size) {
                // Growth doubles but is clamped to cap. With cap 524,288 the sizes go 65,536,
                // 131,072, 262,144, 524,288. Callers must never write past cap, or the copy below
                // throws.
                val newCap = min(cap, max(buf.size * 2, size + n))
                val nb = ByteArray(newCap)
                buf.copyInto(nb, 0, 0, size); buf = nb
            }
            src.copyInto(buf, size, 0, n); size += n
        }
        /**
         * The copy is trimmed to the bytes written, not the allocated length.
         */
        fun toByteArray(): ByteArray = buf.copyOf(size)
    }
}
