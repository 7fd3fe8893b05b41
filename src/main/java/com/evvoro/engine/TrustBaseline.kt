/*
 * Assigns a scanned app to a trust tier from its package name, whether it is a system app and
 * whether its installer is known. Each tier carries a ceiling on the risk level it may be reported
 * at. tierOf picks the tier, and describe returns a fixed explanation for it.
 */
package com.evvoro.engine

/**
 * 信任分层基线。
 *
 * 把被扫应用先分到对应档位，每个档位带有"最高能报到几级"的风险上限：
 * 系统核心 / 厂商预置为 1，商店应用为 2，未知来源为 3。
 */
object TrustBaseline {

    enum class Tier(val label: String, val maxRisk: Int) {
        CORE("系统核心", 1),
        OEM("厂商预置", 1),
        STORE("商店应用", 2),
        UNKNOWN("未知来源", 3);

        val maxRiskLevel: Int
            get() = maxRisk
    }

    // 厂商/系统包名前缀——命中且属系统应用则按 CORE
    private val SYSTEM_PREFIXES = arrayOf(
        "com.android.", "android.", "com.google.android.",
        "com.google.android.gms", "com.qualcomm.", "com.qti.", "com.mediatek.", "com.mtk.",
        "com.unisoc.", "com.samsung.android.", "com.sec.android.", "com.miui.",
        "com.xiaomi.", "com.huawei.", "com.hicloud.", "com.huawei.android.",
        "com.honor.", "com.coloros.", "com.oppo.", "com.oplus.", "com.nearme.",
        "com.vivo.", "com.bbk.", "com.iqoo.", "com.oneplus.", "com.realme.",
        "com.motorola.", "com.mot.", "com.sonyericsson.", "com.sonymobile.",
        "com.lge.", "com.lg.", "com.htc.", "com.asus.", "com.lenovo.",
        "com.zui.", "com.meizu.", "com.flyme.", "com.nubia.", "com.zte.",
        "com.transsion.", "com.tcl.", "com.itel.", "com.tecno.",
        "com.infinix.", "com.hmd.", "com.nokia.",
        // Pixel/原生关键内置
        "com.android.chrome", "com.android.vending", "com.android.settings",
    )

    // 明确已知的 CORE 包名——属系统应用时直接判 CORE，优先于前缀与 OEM 判定。
    private val CORE_PACKAGES = setOf(
        "android",
        "com.android.systemui", "com.android.settings", "com.android.phone",
        "com.android.providers.telephony", "com.android.providers.contacts",
        "com.android.providers.media", "com.android.providers.settings",
        "com.android.shell", "com.android.providers.downloads",
        "com.android.inputmethod.latin", "com.android.bluetooth",
        "com.android.nfc", "com.android.server.telecom",
        "com.android.keychain", "com.android.certinstaller",
        "com.android.packageinstaller", "com.android.permissioncontroller",
        // Pixel/原生关键内置
        "com.android.vending", "com.android.chrome",
        "com.google.android.gms", "com.google.android.gsf",
        "com.google.android.ext.services", "com.google.android.webview",
        "com.google.android.packageinstaller",
    )

    fun tierOf(pkg: String, isSystem: Boolean, installerKnown: Boolean): Tier =
        when {
            // Branches are tried in order, and every CORE or OEM result needs isSystem. For
            // example, a non-system com.android.chrome with a known installer becomes STORE, and
            // with an unknown installer it becomes UNKNOWN, even though it is listed in
            // CORE_PACKAGES.
            pkg in CORE_PACKAGES && isSystem -> Tier.CORE
            isSystem && matchesKnownPrefix(pkg) -> Tier.CORE
            // Any system app that matches neither the list nor a prefix, such as
            // com.example.preload, is OEM.
            isSystem -> Tier.OEM
            installerKnown && matchesKnownPrefix(pkg) -> Tier.STORE // 少见兜底
            installerKnown -> Tier.STORE
            else -> Tier.UNKNOWN
        }

    /**
     * These are plain startsWith checks, so "com.android." covers every com.android.* name. The
     * bare name "android" matches no prefix and reaches CORE only through CORE_PACKAGES.
     */
    private fun matchesKnownPrefix(pkg: String): Boolean =
        SYSTEM_PREFIXES.any { pkg.startsWith(it) }

    /**
     * The text depends only on the tier; pkg is inserted into the CORE and OEM messages only.
     */
    fun describe(tier: Tier, pkg: String): String = when (tier) {
        Tier.CORE -> "该应用为系统/平台核心组件（包名 $pkg 命中已知系统组件库），默认信任，不应定性为病毒。"
        Tier.OEM -> "该应用为设备厂商预置应用（$pkg），属预置软件范畴，不构成病毒威胁。"
        Tier.STORE -> "该应用来自正规应用商店且包名命中已知良性库，属于正常应用，仅在确有实锤恶意行为时才提示。"
        Tier.UNKNOWN -> "该应用来源不明（未命中已知良性包名库，且非正规商店来源），按完整启发式评估。"
    }
}
