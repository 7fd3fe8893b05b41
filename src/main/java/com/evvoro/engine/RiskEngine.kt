/*
 * Scores an installed app's malware risk from two layers: weighted high-risk permissions, and
 * combinations of component and behavior flags. It then limits the result according to a trust
 * tier worked out from the app's source information. evaluate gathers the features and permissions
 * through FeatureExtractor and passes them to evaluateFromFeatures, which builds the Result.
 * applyPlugins runs afterwards on that Result and adds user-rule reasons and a forced level for
 * display only, without touching the base scores. The lookup tables hold bare permission names
 * with no package prefix, so a permission string scores only if it matches that form.
 */
package com.evvoro.engine

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.evvoro.plugin.Plugin

object RiskEngine {

    /** 普通/良性权限：不给分 */
    private val BENIGN_PERMS = setOf(
        "READ_EXTERNAL_STORAGE","WRITE_EXTERNAL_STORAGE","READ_MEDIA_IMAGES",
        "READ_MEDIA_VIDEO","READ_MEDIA_AUDIO","RECEIVE_BOOT_COMPLETED","VIBRATE",
        "WAKE_LOCK","INTERNET","ACCESS_NETWORK_STATE","ACCESS_WIFI_STATE",
        "POST_NOTIFICATIONS","FOREGROUND_SERVICE","GET_TASKS","RESTART_PACKAGES",
        "SET_WALLPAPER","EXPAND_STATUS_BAR","RECEIVE_WAP_PUSH",
        "MOUNT_UNMOUNT_FILESYSTEMS","CLEAR_APP_CACHE",
        "KILL_BACKGROUND_PROCESSES","READ_CALENDAR","WRITE_CALENDAR",
        "BLUETOOTH_SCAN","BLUETOOTH_CONNECT","BLUETOOTH_ADVERTISE","NEARBY_WIFI_DEVICES",
        "BODY_SENSORS","USE_SIP","ADD_VOICEMAIL","ANSWER_PHONE_CALLS",
        "READ_SYNC_SETTINGS","WRITE_SYNC_SETTINGS","AUTHENTICATE_ACCOUNTS",
        "MANAGE_ACCOUNTS","USE_CREDENTIALS","CAMERA"
    )

    /** 高危权限的加权证据分（用于整体权限分，封顶1）。 */
    private val PERM_WEIGHT: Map<String, Float> = mapOf(
        // 短信：发送可扣费、读取=验证码/隐私泄露,风险高
        "SEND_SMS" to 0.18f, "READ_SMS" to 0.16f, "RECEIVE_SMS" to 0.14f, "RECEIVE_MMS" to 0.12f,
        // 通讯录/通话：隐私泄露
        "READ_CONTACTS" to 0.10f, "WRITE_CONTACTS" to 0.08f, "GET_ACCOUNTS" to 0.08f,
        "READ_CALL_LOG" to 0.10f, "WRITE_CALL_LOG" to 0.10f,
        "READ_PHONE_STATE" to 0.08f, "CALL_PHONE" to 0.08f, "PROCESS_OUTGOING_CALLS" to 0.08f, "READ_PHONE_NUMBERS" to 0.06f,
        // 位置：后台定位=追踪
        "ACCESS_FINE_LOCATION" to 0.08f, "ACCESS_COARSE_LOCATION" to 0.06f, "ACCESS_BACKGROUND_LOCATION" to 0.10f,
        // 麦克风：窃听
        "RECORD_AUDIO" to 0.08f,
        // 悬浮窗/静默安装/卸载
        "SYSTEM_ALERT_WINDOW" to 0.14f, "REQUEST_INSTALL_PACKAGES" to 0.15f,
        "INSTALL_PACKAGES" to 0.12f, "DELETE_PACKAGES" to 0.10f,
        // 无障碍/设备管理器/安全设置/静默下载
        "BIND_ACCESSIBILITY_SERVICE" to 0.22f, "BIND_DEVICE_ADMIN" to 0.16f,
        "WRITE_SECURE_SETTINGS" to 0.16f, "WRITE_SETTINGS" to 0.06f,
        "DOWNLOAD_WITHOUT_NOTIFICATION" to 0.08f,
        // 工具型/追踪
        "MANAGE_EXTERNAL_STORAGE" to 0.08f, "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" to 0.06f,
        "READ_LOGS" to 0.06f, "PACKAGE_USAGE_STATS" to 0.05f,
        "DISABLE_KEYGUARD" to 0.08f, "READ_FRAME_BUFFER" to 0.08f
    )

    /** 权限 → 大白话原因,供展示潜在风险。注意:此处原因是"申请了该权限"本身的警告,
     *  即使组件采集未命中也成立(申请高危权限本身就是值得告知用户的证据)。 */
    private val PERM_REASON: Map<String, String> = mapOf(
        "SEND_SMS" to "可发送短信（私自扣费风险）", "READ_SMS" to "可读取短信（验证码/隐私窃取风险）",
        "RECEIVE_SMS" to "可接收短信（可能拦截验证码）", "RECEIVE_MMS" to "可接收彩信",
        "READ_CONTACTS" to "可读取通讯录（隐私泄露）", "WRITE_CONTACTS" to "可修改通讯录",
        "GET_ACCOUNTS" to "可获取账户列表",
        "READ_CALL_LOG" to "可读取通话记录（隐私泄露）", "WRITE_CALL_LOG" to "可修改通话记录",
        "READ_PHONE_STATE" to "可读取手机状态与号码", "CALL_PHONE" to "可拨打电话（可能私自呼出）",
        "PROCESS_OUTGOING_CALLS" to "可监听去电", "READ_PHONE_NUMBERS" to "可读取本机号码",
        "ACCESS_FINE_LOCATION" to "可获取精确位置（追踪风险）", "ACCESS_COARSE_LOCATION" to "可获取粗略位置",
        "ACCESS_BACKGROUND_LOCATION" to "可在后台持续获取位置（追踪风险）",
        "RECORD_AUDIO" to "可录音（窃听风险）",
        "SYSTEM_ALERT_WINDOW" to "可绘制悬浮窗（钓鱼/界面劫持风险）",
        "REQUEST_INSTALL_PACKAGES" to "可请求安装应用（静默推广风险）", "INSTALL_PACKAGES" to "可直接安装应用（静默推广风险）",
        "DELETE_PACKAGES" to "可卸载其他应用（破坏性行为）",
        "BIND_ACCESSIBILITY_SERVICE" to "持有无障碍服务（可监听/劫持界面，极高危）",
        "BIND_DEVICE_ADMIN" to "持有设备管理器（可阻止卸载/勒索，极高危）",
        "WRITE_SECURE_SETTINGS" to "可修改安全系统设置（通常仅系统应用持有）",
        "WRITE_SETTINGS" to "可修改系统设置",
        "DOWNLOAD_WITHOUT_NOTIFICATION" to "可静默下载应用（隐藏下载行为）",
        "MANAGE_EXTERNAL_STORAGE" to "可访问全部存储文件",
        "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" to "可请求忽略电池优化（对抗清理）",
        "READ_LOGS" to "可读取系统日志", "PACKAGE_USAGE_STATS" to "可获取应用使用统计",
        "DISABLE_KEYGUARD" to "可禁用锁屏", "READ_FRAME_BUFFER" to "可读屏幕内容"
    )

    /**
     * composite is the fused score after the tier cap. permScore carries the tier-scaled
     * permission weight, not the raw sum. behavScore is the behavior sum after the 0.5 halving
     * applied to CORE/OEM apps.
     */
    data class Result(
        val composite: Float,     // 最终综合风险分  0~1
        val permScore: Float,     // 权限证据层分 0~1（模式1诱因，已按档降权）
        val behavScore: Float,    // 组件/行为层分 0~1（模式2诱因，决定等级）
        val level: Int,           // 等级：0无/1低/2中/3高
        val strong: List<String>, // 明确风险证据 → 上「判定依据」
        val potential: List<String>, // 权限申请本身,即潜在风险(弱信号)
        val confidence: Int,      // 0=无强证据或可信档 1=商店来源 2=未知来源
        val tier: TrustBaseline.Tier = TrustBaseline.Tier.UNKNOWN,  // 可信度划档
        val tierNote: String = ""        // 该档对应的「行为含义」说明,供详情页展示
    ) {
        // Strong evidence comes first, then potential. Each list was deduplicated on its own, but
        // a string present in both would appear twice.
        val reasons: List<String> get() = strong + potential
    }

    /** 一次性判全：权限（模式1）+ 组件/行为（模式2）+ 可信度划档 */
    fun evaluate(
        app: ApplicationInfo,
        pm: PackageManager,
        trust: FeatureExtractor.TrustInfo = FeatureExtractor.TrustInfo(
            false, (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
            "未知来源", app.packageName)   // 来源信息,不传则按"未知"处理
    ): Result {
        // Only the component vector from extract is used here; the first element is discarded.
        val (_, compVec) = FeatureExtractor.extract(app, pm)
        val perms = FeatureExtractor.dangerousPermissions(pm, app.packageName)
        return evaluateFromFeatures(perms, compVec, trust)
    }

    /**
     * 把「插件(用户规则)」叠加到基础分之上,产出仅用于显示的最终结论。基础分不受影响。
     * 来自插件的理由统一标注「插件『名称』:」来源,与核心判据区分。
     */
    data class PluginVerdict(
        val reasons: List<String> = emptyList(),       // 插件命中理由(带来源标注)
        val forcedLevel: RiskLevel? = null,            // 黑名单 HIGH / 白名单 LOW / 规则命中 MID;未触发为 null
        val source: String = ""                        // 命中插件名汇总
    )

    /**
     * A single shared instance is returned whenever the plugin list is empty, so callers may
     * receive the same object repeatedly.
     */
    private val EMPTY_PLUGIN = PluginVerdict()

    /**
     * Plugins are checked in list order, and only a blacklist can replace a level that is already
     * set. For example, plugin A matches a permission combo (MID) and a later plugin B whitelists
     * the package: the result stays MID. If B blacklists it instead, the result becomes HIGH,
     * whatever came before.
     */
    fun applyPlugins(
        base: Result, pkg: String, permSet: Set<String>, plugins: List<Plugin>
    ): PluginVerdict {
        if (plugins.isEmpty()) return EMPTY_PLUGIN
        val reasons = mutableListOf<String>()
        var forced: RiskLevel? = null
        val sources = mutableListOf<String>()
        plugins.forEach { pl ->
            var hit = false
            if (pkg in pl.pkgBlacklist) {
                reasons.add("插件「${pl.name}」将其列入黑名单（${reasonOr(pl, pkg)}）")
                forced = RiskLevel.HIGH; hit = true   // 黑名单直接判高
            }
            if (pkg in pl.pkgWhitelist) {
                if (forced == null) forced = RiskLevel.LOW   // 白名单仅在尚未定级时降为低
                reasons.add("插件「${pl.name}」将其列入可信白名单，已强制降级")
                hit = true
            }
            pl.permCombos.forEach { c ->
                // 仅限未知来源的规则,对其他档位跳过
                if (c.unknownSourceOnly && base.tier != TrustBaseline.Tier.UNKNOWN) return@forEach
                // Kotlin's all() returns true on an empty collection, so a combo with no perms
                // matches every package that passes the tier check.
                if (c.perms.all { it in permSet }) {
                    reasons.add("插件「${pl.name}」规则命中：${c.reason}")
                    hit = true
                    if (forced == null) forced = RiskLevel.MID   // 权限组合命中且未被黑/白名单定论
                }
            }
            // The plugin name is recorded once even when several of its rules hit.
            if (hit) sources.add(pl.name)
        }
        /**
         * Reasons are deduplicated. Sources are joined with the Chinese list comma. If nothing
         * hits, the result has no reasons, a null forcedLevel and an empty source string.
         */
        return PluginVerdict(reasons.distinct(), forced, sources.joinToString("、"))
    }

    private fun reasonOr(plugin: Plugin, pkg: String): String {
        val d = plugin.description
        // A blank description falls back to the package name; either text is cut to at most 30
        // UTF-16 characters.
        return (if (d.isBlank()) "包名 $pkg" else d).take(30)
    }

    /** 空结果(占位) */
    fun empty(): Result =
        Result(0f, 0f, 0f, 0, emptyList(), emptyList(), 0)

    /** 可信度档位的风险分封顶:即使组件/证据多，可信产物风险不能太高（直击误判核心） */
    private fun compositeCap(tier: TrustBaseline.Tier): Float = when (tier) {
        // Caps at 0.44 keep CORE/OEM composites below 0.45, whatever the behavior or permission
        // evidence.
        TrustBaseline.Tier.CORE, TrustBaseline.Tier.OEM -> 0.44f   // 可信产物 → 封顶<0.45,判定价值低
        TrustBaseline.Tier.STORE -> 0.71f                          // 商店来源可信 → 封顶0.71
        // No cap applies to UNKNOWN, so only the 1.0 clamp in evaluateFromFeatures bounds its
        // composite.
        TrustBaseline.Tier.UNKNOWN -> 1f
    }

    /** 权限证据 + 组件证据 + 来源档位 → 最终结论 */
    fun evaluateFromFeatures(
        perms: List<String>, compVec: FloatArray, trust: FeatureExtractor.TrustInfo
    ): Result {
        val permSet = perms.toSet()
        // The tier decides which combo rules run, the permission and behavior scaling, the
        // composite cap and the level ceiling, so it must be computed before any scoring.
        val tier = TrustBaseline.tierOf(trust.pkg, trust.isSystem, trust.installerKnown)
        // 权限分(普通权限不给分);按去重后的权限集计算,同时收集潜在风险说明
        val potential = mutableListOf<String>()
        var permScoreRaw = 0f
        // Iterating the set means a permission listed twice counts once. For example, SEND_SMS,
        // READ_SMS and RECEIVE_SMS sum to 0.18+0.16+0.14 = 0.48.
        for (p in permSet) {
            if (p in BENIGN_PERMS) continue
            // A name missing from PERM_WEIGHT weighs 0, so it neither adds to the score nor
            // appears as a potential reason.
            val w = PERM_WEIGHT[p] ?: 0f
            if (w > 0f) {
                permScoreRaw += w
                potential.add(PERM_REASON[p] ?: "申请高危权限：$p")
            }
        }
        // 权限分只封顶 1.0、不再预先定档,等分量合成后经 compositeCap(按档)钳制

        val comp = FeatureDefs.COMPONENT_FEATURES
        // Looks up the feature's index by name. A name missing from COMPONENT_FEATURES (index -1)
        // or an index beyond the vector reads as 0. Values above 0.5 count as set, so the vector
        // is treated as binary flags.
        fun at(k: String) = (comp.indexOf(k).let { if (it in compVec.indices) compVec[it] else 0f }) > 0.5f
        val hasAccess = at("accessibilityService")
        val hasAdmin = at("deviceAdmin")
        val boot = at("bootCompleted")
        val hasService = at("hasService")
        val hasRecv = at("hasReceiver")
        val noLauncher = !at("hasLauncherActivity")
        val usesSMS = at("usesSMS")
        val usesPhone = at("usesPhone")
        val usesContacts = at("usesContacts")
        // Overlay, install, frame-buffer, settings, silent-download and delete flags come from the
        // permission set rather than the component vector.
        val hasOverlay = Manifest_SYSTEM_ALERT in permSet
        val hasInstall = Manifest_REQUEST_INSTALL in permSet || Manifest_INSTALL_PACKAGES in permSet
        val hasNotifyL = at("notificationListener")
        val hasFrameBuf = Manifest_READ_FRAME_BUFFER in permSet
        val hasVpn = at("vpnService")
        val hasWriteSettings = Manifest_WRITE_SETTINGS in permSet || Manifest_WRITE_SECURE_SETTINGS in permSet
        val silentDownload = Manifest_DOWNLOAD_WITHOUT_NOTIFICATION in permSet
        val deletePkg = Manifest_DELETE_PACKAGES in permSet

        // 强证据:只有这些才能上「判定依据」
        val strong = mutableListOf<String>()
        var behavSum = 0f
        // Every true condition adds its weight and reason independently, so overlapping combos
        // stack. For example, accessibility + admin + overlay scores 0.18 + 0.16 = 0.34 in every
        // tier.
        fun hit(cond: Boolean, w: Float, reason: String) { if (cond) { behavSum += w; strong.add(reason) } }
        // —— 所有档位都计入的提权组合 ——
        hit(hasAccess && hasAdmin, 0.18f, "同时持有「无障碍服务」与「设备管理器」，具备界面劫持与防卸载能力（极高危）")
        // These two rules are the only behavior evidence that CORE, OEM and STORE apps can
        // receive, apart from the debuggable rule for non-system apps.
        hit(hasAccess && (hasOverlay || hasFrameBuf), 0.16f, "无障碍服务配合悬浮窗/读屏，可窃取输入凭证与屏幕内容（极高危）")
        // —— 未知来源才追加组合判据
        if (tier == TrustBaseline.Tier.UNKNOWN) {
            // —— 扣费/木马/隐藏/后台行为 ——
            hit(usesSMS && boot, 0.16f, "申请短信权限且开机自启，疑似短信扣费/窃取木马")
            hit(usesSMS && usesPhone && usesContacts, 0.12f, "同时具备短信/通话/通讯录权限，疑似钓鱼窃取")
            hit(noLauncher && (hasService || hasRecv), 0.14f, "无桌面启动图标却在后台运行服务/接收器，行为隐蔽")
            hit(hasInstall && hasService, 0.12f, "具备静默安装能力并常驻后台，可能私自推广应用")
            hit(hasOverlay && (usesSMS || usesPhone), 0.12f, "悬浮窗配合短信/通话权限，疑似钓鱼劫持")
            hit(hasAdmin && !hasAccess, 0.05f, "持有设备管理器，可阻止卸载")
            hit(silentDownload && hasService, 0.10f, "可静默下载文件并常驻后台，具备隐藏下发能力")
            hit(hasWriteSettings && boot, 0.08f, "可修改系统设置且开机自启，可能篡改系统配置")
            hit(deletePkg, 0.10f, "可卸载本机其他应用（破坏性行为，多见于流氓软件）")
            hit(hasVpn && usesSMS, 0.10f, "流量劫持（VPN）配合短信权限，可劫持验证码")
            hit(hasNotifyL && usesSMS, 0.16f, "持有通知监听且可读取短信，可拦截验证码（极高危）")
            hit(hasVpn && (hasAccess || hasAdmin), 0.16f, "可劫持本机网络流量（VPN 隧道）并结合无障碍/设备管理器，具备转账劫持能力（极高危）")
            // 无障碍单项不入证据,需与其他高危特征组合
            hit(hasAccess && hasOverlay && boot, 0.20f, "无障碍服务 + 悬浮窗 + 开机自启，具备常驻界面劫持与钓鱼能力（极高危）")
            hit(hasAdmin && boot, 0.10f, "设备管理器 + 开机自启，可防卸载且常驻后台")
            hit(hasNotifyL && hasAccess, 0.14f, "通知监听 + 无障碍服务，可读取验证码并自动操控界面（极高危）")
            hit(at("usesLocation") && usesContacts && usesSMS, 0.12f, "后台定位 + 通讯录 + 短信，疑似隐私窃取组合")
            hit(noLauncher && hasAdmin && at("debuggable"), 0.16f, "无桌面图标 + 设备管理器 + 可调试，疑似隐藏恶意框架")
            // debuggable counts 0.05 on its own, and also contributes to the 0.16 hidden-framework
            // rule above, so both can stack.
            hit(at("debuggable"), 0.05f, "应用可调试，存在被逆向/注入风险")
        } else if (!trust.isSystem) {
            // 非系统应用:可调试仍追加证据
            hit(at("debuggable"), 0.05f, "应用可调试，存在被逆向/注入风险")
        }
        // Clamping happens before the CORE/OEM halving below, so a trusted app's behavior score
        // never exceeds 0.5.
        behavSum = behavSum.coerceAtMost(1f)

        // 权限分(模式1诱因)
        val permScore = minOf(permScoreRaw, 1f)

        // 综合(门式融合):组件/行为主导(模式2),按幅度+地板(0.55)吸收权限(模式1)诱因
        // 信任档大幅拉住权限分；颁发者可查→风险封顶降到 0.5 以下
        val permFactorByTier = when (tier) {
            TrustBaseline.Tier.CORE -> 0.15f
            TrustBaseline.Tier.OEM -> 0.25f
            TrustBaseline.Tier.STORE -> 0.45f   // 商店来源,降权但不压平
            TrustBaseline.Tier.UNKNOWN -> 1f
        }
        // Example: a raw permission sum of 0.48 in the STORE tier gives 0.48 × 0.45 = 0.216.
        var permWeight = permScore * permFactorByTier
        val factor = if (tier == TrustBaseline.Tier.CORE || tier == TrustBaseline.Tier.OEM) 0.5f else 1f
        // Halving the behavior sum for CORE/OEM also lowers their level, because level is derived
        // from behavSum.
        if (factor != 1f) behavSum *= factor
        // 合成后按档封顶:CORE/OEM≤0.44,STORE≤0.71,UNKNOWN 不限
        val rawComposite = minOf(1f, maxOf(behavSum, 0.55f * permWeight))
        val composite = minOf(rawComposite, compositeCap(tier))

        // 等级:高行为分才判危;信任源额外收紧
        val level = when {
            // Level depends only on behavior evidence; permissions never move it. Example: a CORE
            // app with accessibility + admin + overlay has 0.34 halved to 0.17, which gives level
            // 1, before the tier ceiling is applied.
            behavSum < 0.10f -> 0
            behavSum < 0.25f -> 1
            behavSum < 0.45f -> 2
            else -> 3
        }.let { minOf(it, tier.maxRiskLevel) }   // 可信度档硬封顶

        // 置信度：无强证据为0,可信档位不计
        val confidence = when {
            // No strong evidence always yields 0, whatever the tier.
            strong.isEmpty() -> 0            // 不展示诱因
            tier == TrustBaseline.Tier.CORE || tier == TrustBaseline.Tier.OEM -> 0  // 可信来源:正常判定,不算置信度(颁发者可查)
            // The values follow the Result field comment: 1 for store-sourced apps with evidence,
            // 2 for unknown-source apps with evidence.
            tier == TrustBaseline.Tier.STORE -> 1   // 商店来源
            else -> 2
        }

        // The permScore field receives the tier-scaled weight, not the raw clamped sum. tierNote
        // is taken from TrustBaseline for the final tier.
        return Result(
            composite = composite, permScore = permWeight, behavScore = behavSum,
            level = level, strong = strong.distinct(), potential = potential.distinct(),
            confidence = confidence, tier = tier, tierNote = TrustBaseline.describe(tier, trust.pkg)
        )
    }

    // 常用权限名常量
    private val Manifest_SYSTEM_ALERT = "SYSTEM_ALERT_WINDOW"
    /**
     * These use the same bare-name form as the tables above, so membership tests against permSet
     * match the weighted keys.
     */
    private val Manifest_REQUEST_INSTALL = "REQUEST_INSTALL_PACKAGES"
    private val Manifest_INSTALL_PACKAGES = "INSTALL_PACKAGES"
    private val Manifest_WRITE_SETTINGS = "WRITE_SETTINGS"
    private val Manifest_WRITE_SECURE_SETTINGS = "WRITE_SECURE_SETTINGS"
    private val Manifest_DOWNLOAD_WITHOUT_NOTIFICATION = "DOWNLOAD_WITHOUT_NOTIFICATION"
    private val Manifest_DELETE_PACKAGES = "DELETE_PACKAGES"
    private val Manifest_READ_FRAME_BUFFER = "READ_FRAME_BUFFER"
}
