/*
 * Runs seven device-configuration checks on a background dispatcher and turns each into a
 * CheckItem. Each item carries a verdict, an explanation, the labels of the apps involved and a
 * point deduction, and the deductions are subtracted from 100. The accessibility and notification
 * checks read a colon-separated component list from secure settings and pass it through resolve.
 * The other checks query PackageManager, DevicePolicyManager or KeyguardManager directly. Any
 * system-call failure is caught by runCatching and replaced with a fixed per-check fallback, and
 * summary renders a finished result as text.
 */
package com.evvoro.engine

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设备环境体检：逐条检查可能被恶意利用的系统配置——无障碍服务、通知监听、
 * 设备管理器、USB 调试、屏幕锁、悬浮窗权限、开机自启，给出一个 0-100 分的总分。
 *
 * 检查时会读取已安装包的元数据（是不是系统应用、申请了什么权限），系统应用不计入。
 */
object SecurityAudit {

    /**
     * deduction is the number of points this check removes from 100; evidence holds app labels
     * joined by "、", or is empty when there is nothing to show.
     */
    data class CheckItem(val name: String, val verdict: Verdict, val detail: String, val evidence: String, val deduction: Int)

    enum class Verdict { SAFE, WARN, DANGER }

    data class AuditResult(val score: Int, val items: List<CheckItem>)

    suspend fun audit(context: Context): AuditResult = withContext(Dispatchers.Default) {
        val ctx = context.applicationContext
        val items = listOf(
            checkAccessibility(ctx),
            checkNotificationListener(ctx),
            checkDeviceAdmin(ctx),
            checkAdb(ctx),
            checkScreenLock(ctx),
            checkOverlay(ctx),
            checkBootReceivers(ctx)
        )
        /**
         * The per-check caps add up to 188 (40+40+50+10+20+16+12), so the total can go below zero
         * without the clamp; for example, two accessibility apps (40) plus USB debugging (10)
         * gives a score of 50.
         */
        val score = (100 - items.sumOf { it.deduction }).coerceAtLeast(0)
        AuditResult(score, items)
    }

    private fun checkAccessibility(ctx: Context): CheckItem {
        // When the setting is unset, null becomes an empty string, which resolve turns into an
        // empty list.
        val raw = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        val apps = resolve(ctx, raw).filter { !it.second }  // 排除系统应用
        // With 0 apps the verdict is SAFE, with 1–2 it is WARN, and with 3 or more it is DANGER;
        // the deduction is capped at 40, so a third app raises the verdict but not the deduction.
        val verdict = when {
            apps.isEmpty() -> Verdict.SAFE
            apps.size >= 3 -> Verdict.DANGER
            else -> Verdict.WARN
        }
        return CheckItem(
            "无障碍服务", verdict,
            if (apps.isEmpty()) "未开启第三方无障碍服务" else "第三方应用持有无障碍权限，可读屏并自动点按，属最高危滥用面",
            apps.joinToString("、") { it.first },
            (apps.size * 20).coerceAtMost(40)
        )
    }

    private fun checkNotificationListener(ctx: Context): CheckItem {
        // The setting is read by its raw key and has the same component-list format, so resolve
        // parses it.
        val raw = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners").orEmpty()
        val apps = resolve(ctx, raw).filter { !it.second }
        val verdict = when {
            apps.isEmpty() -> Verdict.SAFE
            // Here the bar for DANGER is lower than for accessibility: one listener is WARN, two
            // or more are DANGER.
            apps.size >= 2 -> Verdict.DANGER
            else -> Verdict.WARN
        }
        return CheckItem(
            "通知监听", verdict,
            if (apps.isEmpty()) "无第三方应用监听系统通知" else "第三方应用可读取全部通知内容（含短信验证码），需确认是否为可信应用",
            apps.joinToString("、") { it.first },
            (apps.size * 20).coerceAtMost(40)
        )
    }

    @Suppress("DEPRECATION")
    private fun checkDeviceAdmin(ctx: Context): CheckItem {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // activeAdmins can be null when no admin is active, and any exception also falls back to
        // an empty list.
        val active = runCatching {
            dpm.activeAdmins?.toList().orEmpty()
        }.getOrDefault(emptyList())
        // This app's own package is never counted against the score.
        val apps = active.filter { it.packageName != ctx.packageName }
        val pm = ctx.packageManager
        // Unlike resolve, a package that cannot be looked up is dropped here, and system apps map
        // to null; each remaining admin costs 25 points, capped at 50.
        val labels = apps.mapNotNull { cn ->
            runCatching {
                val info = pm.getApplicationInfo(cn.packageName, 0)
                if (info.flags and ApplicationInfo.FLAG_SYSTEM != 0) null else pm.getApplicationLabel(info).toString()
            }.getOrNull()
        }
        return CheckItem(
            "设备管理器", if (labels.isEmpty()) Verdict.SAFE else Verdict.DANGER,
            if (labels.isEmpty()) "无第三方设备管理器激活" else "第三方应用激活了设备管理器，可能是锁机软件，建议立即停用",
            labels.joinToString("、"),
            (labels.size * 25).coerceAtMost(50)
        )
    }

    @Suppress("DEPRECATION")
    private fun checkAdb(ctx: Context): CheckItem {
        val on = runCatching {
            // If the value cannot be read, USB debugging is treated as off, so no points are
            // deducted.
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        }.getOrDefault(false)
        return CheckItem(
            "USB 调试", if (on) Verdict.WARN else Verdict.SAFE,
            if (on) "已开启，连接陌生电脑时可能被植入应用或提取数据" else "已关闭",
            "",
            if (on) 10 else 0
        )
    }

    private fun checkScreenLock(ctx: Context): CheckItem {
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // A failed lookup counts as secure, so an error never costs the 20 points.
        val secure = runCatching { km.isKeyguardSecure }.getOrDefault(true)
        return CheckItem(
            "屏幕锁", if (secure) Verdict.SAFE else Verdict.DANGER,
            if (secure) "已设置锁屏密码" else "未设置锁屏密码，等于没关门",
            "",
            if (secure) 0 else 20
        )
    }

    private fun checkOverlay(ctx: Context): CheckItem {
        val pm = ctx.packageManager
        // GET_PERMISSIONS is required for requestedPermissions to be filled in, and the check
        // looks only at requested permissions, not whether they were granted.
        val apps = runCatching { pm.getInstalledPackages(PackageManager.GET_PERMISSIONS) }
            .getOrDefault(emptyList())
            .filter {
                // Packages without applicationInfo are excluded here, so the later !! only runs on
                // entries that have one.
                val ai = it.applicationInfo ?: return@filter false
                ai.flags and ApplicationInfo.FLAG_SYSTEM == 0 &&
                    it.requestedPermissions?.contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW) == true
            }
            .map { pi -> runCatching { pm.getApplicationLabel(pi.applicationInfo!!).toString() }.getOrElse { pi.packageName } }
        // This check yields only SAFE or WARN; it costs 8 points per app, capped at 16.
        return CheckItem(
            "悬浮窗权限", if (apps.isEmpty()) Verdict.SAFE else Verdict.WARN,
            if (apps.isEmpty()) "无第三方应用申请悬浮窗权限" else "以下第三方应用申请了悬浮窗权限，可被用于伪造弹窗覆盖屏幕，请确认是否为可信应用",
            apps.joinToString("、"),
            (apps.size * 8).coerceAtMost(16)
        )
    }

    private fun checkBootReceivers(ctx: Context): CheckItem {
        val pm = ctx.packageManager
        val receivers = runCatching {
            pm.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED), 0)
        }.getOrDefault(emptyList())
        // One app can register several boot receivers, and distinct collapses them by label.
        val apps = receivers.mapNotNull { ri ->
            val pkg = ri.activityInfo?.packageName ?: return@mapNotNull null
            runCatching {
                val info = pm.getApplicationInfo(pkg, 0)
                if (info.flags and ApplicationInfo.FLAG_SYSTEM != 0) null else pm.getApplicationLabel(info).toString()
            }.getOrNull()
        }.distinct()
        // The verdict stays SAFE below six apps even though points are deducted from the first
        // app: for example, three apps already cost the full 12.
        val verdict = if (apps.size >= 6) Verdict.WARN else Verdict.SAFE
        return CheckItem(
            "开机自启", verdict,
            if (apps.isEmpty()) "无第三方应用随开机自启" else "有 ${apps.size} 个第三方应用随开机自启，过多会拖慢启动速度并扩大攻击面",
            apps.joinToString("、"),
            (apps.size * 4).coerceAtMost(12)
        )
    }

    // 解析以冒号分隔的组件列表，返回（应用名, 是否系统应用）；查不到的包按包名、非系统应用处理
    private fun resolve(ctx: Context, raw: String): List<Pair<String, Boolean>> {
        if (raw.isBlank()) return emptyList()
        val pm = ctx.packageManager
        // Each entry looks like package/component, for example "a.b/.X:c.d/c.d.Y", which yields
        // packages a.b and c.d.
        return raw.split(":").mapNotNull { entry ->
            val pkg = entry.trim().substringBefore("/").trim()
            if (pkg.isBlank()) return@mapNotNull null
            runCatching {
                val info = pm.getApplicationInfo(pkg, 0)
                // The second value of the pair is true only when the FLAG_SYSTEM bit is set.
                pm.getApplicationLabel(info).toString() to (info.flags and ApplicationInfo.FLAG_SYSTEM != 0)
            }.getOrNull() ?: (pkg to false)
        }
    }

    fun verdictLabel(v: Verdict) = when (v) {
        Verdict.SAFE -> "正常"
        Verdict.WARN -> "注意"
        Verdict.DANGER -> "危险"
    }

    /**
     * The output has a header line with the score, then one bullet line per item in audit order,
     * and the evidence is added after a dash only when it is not blank.
     */
    fun summary(r: AuditResult): String = buildString {
        append("设备环境体检总分 ${r.score}/100。")
        appendLine()
        r.items.forEach { item ->
            append("· ${item.name}（${verdictLabel(item.verdict)}）：${item.detail}${if (item.evidence.isBlank()) "" else "——${item.evidence}"}")
            appendLine()
        }
    }
}
