/*
 * Carries one app's scan result as an immutable value: identity and package metadata, risk level
 * with numeric scores, permissions and components, reasons, user-set states and remote verdicts.
 * riskReasons is rebuilt on every read, with strong reasons first.
 */
package com.evvoro.engine

/**
 * Only the first ten properties lack defaults, so callers must supply identity, risk, scores,
 * permissions and components; the rest fall back to zero, false, empty values or fixed
 * placeholders.
 */
data class AppInfo(
    val packageName: String,
    val appName: String,
    val isSystem: Boolean,
    val risk: RiskLevel,
    val composite: Float,
    val scoreP: Float,
    val scoreB: Float,
    val levelB: Int,
    val perms: List<String>,
    val components: Map<String, Boolean>,
    val strongReasons: List<String> = emptyList(),
    val potentialReasons: List<String> = emptyList(),
    val confidence: Int = 0,
    val installer: String = "未知来源",
    val signer: String = "",
    val firstInstallTime: Long = 0L,
    val versionName: String = "-",
    val versionCode: Long = 0L,
    val targetSdk: Int = 0,
    val uid: Int = 0,
    val debuggable: Boolean = false,
    val allowBackup: Boolean = false,
    val serviceCount: Int = 0,
    val receiverCount: Int = 0,
    val activityCount: Int = 0,
    val isQuarantined: Boolean = false,
    val isFrozen: Boolean = false,
    val isIgnored: Boolean = false,
    val cloudVerdict: String = "",
    val virusHit: String = "",
    /** Trust tier — see [TrustBaseline]. */
    val tier: TrustBaseline.Tier = TrustBaseline.Tier.UNKNOWN,
    val tierNote: String = ""
) {
    /** Strong reasons followed by potential reasons. */
    val riskReasons: List<String> get() = strongReasons + potentialReasons
}
