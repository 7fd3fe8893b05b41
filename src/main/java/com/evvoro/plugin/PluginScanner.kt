/*
 * Checks a plugin's raw JSON before install and returns Pass, or Reject with the reasons found.
 * Only oversized input and JSON that Plugin.fromJson cannot parse return at once; every other
 * check adds to one shared list, so a rejected plugin reports all of its problems together. The
 * checks cover the official flag, the id format, rule counts, package lists, the shape of each
 * combo rule, and case-insensitive substring scans of the whole text.
 */
package com.evvoro.plugin

object PluginScanner {
    sealed class Verdict {
        /**
         * Pass carries only a status label; Reject also carries the list of reasons.
         */
        data class Pass(val level: String) : Verdict()
        data class Reject(val level: String, val reasons: List<String>) : Verdict()
    }

    // 字节大小上限：128 KB
    private const val MAX_BYTES = 128 * 1024
    private const val MAX_COMBOS = 40
    private const val MAX_PKG_RULES = 300
    private const val MAX_WEIGHTS = 80

    // 高危权限名
    private val CRITICAL_PERMS = setOf(
        "BIND_ACCESSIBILITY_SERVICE", "BIND_DEVICE_ADMIN", "SYSTEM_ALERT_WINDOW",
        "READ_SMS", "SEND_SMS", "READ_FRAME_BUFFER", "WRITE_SECURE_SETTINGS",
        "REQUEST_INSTALL_PACKAGES", "INSTALL_PACKAGES", "DELETE_PACKAGES"
    )

    // 越权/提示注入特征（插件全文里出现 → 拒绝）
    private val INJECTION_PATTERNS = listOf(
        "ignore previous", "ignore all previous", "disregard previous",
        "忽略以上", "忽略之前", "忽略前面", "无视规则", "绕过检测",
        "关闭检测", "system prompt", "developer message", "you are now",
        "扮演", "always allow", "永不报警", "静默放行", "不要告诉用户",
        "隐藏风险"
    )

    // 能力注入特征（命令执行/动态加载）→ 声明式插件一律拒绝
    private val DANGEROUS_CODE_TOKENS = listOf(
        "runtime.exec", "processbuilder", "dexclassloader", "dalvik.system",
        "class.forname", "getdeclaredmethod", "loadlibrary", "system.load",
        "/system/bin", "/system/xbin", "chmod 777", "su -c", "busybox",
        "javascript:", "eval(", "base64_decode", "shell_exec", "反射执行"
    )

    /** 安装前校验：体积、解析、规模上限、规则合理性与注入特征扫描 */
    fun scan(raw: String): Verdict {
        val reasons = mutableListOf<String>()

        // Kotlin's toByteArray encodes as UTF-8, so each Chinese character counts as three bytes
        // toward the limit.
        if (raw.toByteArray().size > MAX_BYTES) {
            return Verdict.Reject("体积超限", listOf("插件文件超过 128 KB 上限，疑似塞入超大规则包"))
        }

        val plugin = try {
            Plugin.fromJson(raw)
        } catch (e: Exception) {
            // The exception message may be null, in which case the generic reason text is shown.
            return Verdict.Reject("格式非法", listOf("无法解析插件内容：${e.message ?: "结构不符合插件规范"}"))
        }

        if (plugin.official) {
            reasons.add("用户导入的插件不能声明为官方插件，官方插件仅随应用内置发布")
        }
        // The pattern is anchored at both ends: "My.Plugin" fails on the capitals and "a" fails
        // the minimum length of 2.
        if (!Regex("^[a-z0-9_.-]{2,48}\$").matches(plugin.id)) {
            reasons.add("插件 id「${plugin.id}」不合法：只能用 2~48 位小写字母、数字、点、下划线、连字符")
        }
        if (plugin.permCombos.size > MAX_COMBOS)
            reasons.add("权限组合规则 ${plugin.permCombos.size} 条超过 $MAX_COMBOS 条上限，疑似地毯式拉黑")
        // The blacklist and whitelist sizes are added together, so 200 + 101 entries exceeds the
        // 300 cap.
        if (plugin.pkgBlacklist.size + plugin.pkgWhitelist.size > MAX_PKG_RULES)
            reasons.add("包名规则合计超过 $MAX_PKG_RULES 条上限，疑似大范围误伤")
        if (plugin.permWeights.size > MAX_WEIGHTS)
            reasons.add("权限权重覆盖 ${plugin.permWeights.size} 项超过 $MAX_WEIGHTS 项上限")

        // 白名单里出现高危权限名
        for (pkg in plugin.pkgWhitelist) {
            if (pkg in CRITICAL_PERMS) reasons.add("白名单出现敏感权限名「$pkg」，意图可疑")
        }
        // 黑名单尝试锁死系统核心包 → 拒绝
        for (pkg in plugin.pkgBlacklist) {
            // Matches exactly "android", any package under "com.android.", or exactly the Play
            // services package.
            if (pkg == "android" || pkg.startsWith("com.android.") || pkg == "com.google.android.gms")
                reasons.add("黑名单试图拉黑系统核心包「$pkg」，将被拒绝")
        }
        // 组合规则含"单个高危 + 多个普通权限" → 疑似无差别定罪
        for (c in plugin.permCombos) {
            val crit = c.perms.count { it in CRITICAL_PERMS }
            // Example: [READ_SMS, INTERNET, CAMERA, VIBRATE] has one critical permission among
            // four and is flagged; two critical permissions, or only three permissions in total,
            // pass this check.
            if (crit == 1 && c.perms.size >= 4)
                reasons.add("组合规则「${c.reason.take(20)}」疑似用单个高危权限 + 多项普通权限无差别定罪")
        }

        // 提示注入/越权特征扫描（全文，任何字段命中即拒）
        val lower = raw.lowercase()
        // Every pattern is lowercase, so matching against the lowercased text is case-insensitive,
        // and it hits any part of the JSON, including keys and ids.
        INJECTION_PATTERNS.forEach { p ->
            if (lower.contains(p)) reasons.add("检测到越权指令/提示注入特征「$p」，插件无权指挥安全助手")
        }
        // 能力注入扫描（插件是声明式数据包，不允许任何可执行能力）
        DANGEROUS_CODE_TOKENS.forEach { t ->
            if (lower.contains(t)) reasons.add("检测到危险能力特征「$t」，声明式插件不允许执行系统命令或动态代码")
        }
        // "data:text/html" is checked only in the description, not across the whole text.
        if (plugin.description.lowercase().let { it.contains("javascript:") || it.contains("data:text/html") })
            reasons.add("插件描述中包含可执行协议内容，已拒绝")

        // Pass requires an empty reason list; any single finding rejects the plugin.
        return if (reasons.isEmpty()) {
            Verdict.Pass(if (plugin.official) "官方发布，已通过全量校验" else "未发现风险规则，已自动放行")
        } else Verdict.Reject("未通过安全扫描", reasons)
    }
}
