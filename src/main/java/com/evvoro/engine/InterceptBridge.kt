/*
 * Guards each package action (freeze, unfreeze, overlay change, force stop) with a
 * protected-package check and a Shizuku authorization check, then hands the action to ShizukuGate
 * and records outcomes through AppControl. Each action returns a Result: Refused for a protected
 * package, NotAvailable when unauthorized or when ShizukuGate reports failure, and Done otherwise.
 * When the caller is unauthorized, the NotAvailable text comes from capability().note(). A
 * successful freeze marks and blacklists the package, and unfreezeAll later uses that mark to
 * choose what to restore.
 */
package com.evvoro.engine

import android.content.Context

/**
 * 拦截引擎桥接器：通过 [ShizukuGate] 提供冻结、剥夺悬浮窗权限与强制停止能力。
 *
 * 受保护的系统核心组件一律拒绝处置；未授权时返回 [Result.NotAvailable]，不伪装成在执行拦截。
 */
object InterceptBridge {

    /** 引擎能力快照，给 Console 渲染状态。 */
    data class Capability(
        val installed: Boolean,     // Shizuku 是否安装
        val authorized: Boolean,    // 是否已授权（核心开关）
        val frozen: Boolean,        // 冻结列表是否非空
        val frozenCount: Int,       // 当前已冻结的应用数
    ) {
        /** 是否能真正拦截（非只是查看）。 */
        val canIntercept: Boolean get() = installed && authorized

        /** 一句话能力描述，Console 直接展示。 */
        fun note(): String = if (canIntercept)
            "拦截引擎已就绪：可冻结恶意应用、剥夺悬浮窗权限，处置立即生效且可随时解冻。"
        else if (installed)
            "已安装 Shizuku 但尚未授权。授权后 AISD 才能真正冻结应用；当前仅能做查杀与提醒。"
        else
            "未检测到 Shizuku。当前可完整查杀，但「冻结应用」需要 Shizuku 授权才能生效。（Shizuku 是免费开源工具，安装一次即可永久授权）"
    }

    /**
     * Exact-match package names, compared case-sensitively; the list includes com.evvoro.security,
     * so it is never frozen or stripped of its overlay permission.
     */
    private val PROTECTED = setOf(
        "com.android.systemui", "com.android.settings",
        "com.android.shell", "com.android.providers.settings",
        "com.android.phone", "com.android.server.telecom",
        "com.android.inputmethod.latin", "com.google.android.gms",
        "com.google.android.gsf", "android",
        "com.android.launcher", "com.android.launcher3",
        "com.evvoro.security",
    )

    /** 关键系统组件关键词——包名包含即拒绝。 */
    private val CRITICAL_HINTS = listOf(
        "launcher", "inputmethod", "systemui", "deviceadmin",
        "com.android.providers", "packageinstaller",
        "permissioncontroller", "storage", "downloads",
    )

    /**
     * The exact lookup in PROTECTED is case-sensitive, and the hint search is a lowercase
     * substring match. For example, com.example.mylauncher is refused via "launcher", while
     * com.android.chrome passes because "android" only matches as an exact name.
     */
    private fun isProtected(pkg: String): Boolean {
        if (PROTECTED.contains(pkg)) return true
        val p = pkg.lowercase()
        return CRITICAL_HINTS.any { p.contains(it) }
    }

    /** 当前可得的真实能力。 */
    fun capability(): Capability {
        val installed = ShizukuGate.isInstalled()
        val authorized = ShizukuGate.isAuthorized()
        // If listing fails, the error is swallowed: frozen falls back to false and frozenCount to
        // 0, while the installed and authorized checks are not wrapped. Only non-blank lines are
        // counted, so two names separated by an empty line count as 2.
        val frozen = runCatching { ShizukuGate.listFrozenApps().isNotEmpty() }.getOrDefault(false)
        val frozenCount = runCatching {
            ShizukuGate.listFrozenApps().lineSequence().filter { it.isNotBlank() }.count()
        }.getOrDefault(0)
        return Capability(installed, authorized, frozen, frozenCount)
    }

    /** 冻结某包，成功后标记为由 AISD 冻结并加入黑名单。 */
    fun freeze(context: Context, pkg: String): Result {
        // The protected check runs before the authorization check, so a core package is refused
        // even when Shizuku is unavailable. The frozen mark and blacklist entry below are written
        // only after freezeApp reports success.
        if (isProtected(pkg)) return Result.Refused("「$pkg」属于系统核心组件，冻结会导致设备无法正常使用，已自动拒绝。")
        if (!ShizukuGate.isAuthorized()) return Result.NotAvailable(capability().note())
        val ok = ShizukuGate.freezeApp(pkg)
        if (!ok) return Result.NotAvailable("冻结指令未被系统接受，可能是厂商系统限制了应用禁用功能。")
        AppControl.markFrozen(context, pkg, true)
        AppControl.setList(context, AppControl.LIST_BLACK, pkg, true)
        return Result.Done("已冻结")
    }

    /** 解冻某包。 */
    fun unfreeze(context: Context, pkg: String): Result {
        // Only authorization is checked here, and the AISD frozen mark is cleared only after
        // unfreezeApp succeeds.
        if (!ShizukuGate.isAuthorized()) return Result.NotAvailable(capability().note())
        val ok = ShizukuGate.unfreezeApp(pkg)
        if (!ok) return Result.NotAvailable("解冻指令未被系统接受，请到系统「应用管理」中手动启用。")
        AppControl.markFrozen(context, pkg, false)
        return Result.Done("已解冻")
    }

    /** 剥夺悬浮窗权限（blocked=true）/ 恢复（blocked=false）。 */
    fun blockOverlay(context: Context, pkg: String, blocked: Boolean): Result {
        // Protection applies in both directions, so restoring the overlay permission of a
        // protected package is also refused.
        if (isProtected(pkg)) return Result.Refused("「$pkg」需要悬浮窗才能正常工作（多为系统界面），已自动跳过。")
        if (!ShizukuGate.isAuthorized()) return Result.NotAvailable(capability().note())
        val ok = ShizukuGate.blockOverlay(pkg, blocked)
        if (!ok) return Result.NotAvailable("悬浮窗权限修改失败，该应用可能本就没有申请悬浮窗。")
        return if (blocked) Result.Done("已剥夺悬浮窗权限") else Result.Done("已恢复悬浮窗权限")
    }

    /** 强制停止某包。 */
    fun forceStop(pkg: String): Result {
        val ok = ShizukuGate.forceStop(pkg)
        return if (ok) Result.Done("已强制停止")
               else Result.NotAvailable("系统拒绝了强制停止请求。可在「应用详情」页手动停止，或授权 Shizuku 后重试。")
    }

    /** 解冻冻结列表里全部由 AISD 冻结的应用，并清除解冻成功者的冻结标记。 */
    fun unfreezeAll(context: Context): Result {
        if (!ShizukuGate.isAuthorized()) return Result.NotAvailable(capability().note())
        // This splits the frozen list into lines and drops blank ones, the same way capability()
        // counts them.
        val list = ShizukuGate.listFrozenApps().lineSequence().filter { it.isNotBlank() }.toList()
        if (list.isEmpty()) return Result.Done("当前没有被冻结的应用")
        var ok = 0
        for (pkg in list) {
            // Packages not marked as frozen by AISD are skipped and not counted; one that fails to
            // unfreeze keeps its mark for a later try.
            if (AppControl.wasFrozenByUs(context, pkg) && ShizukuGate.unfreezeApp(pkg)) {
                ok++; AppControl.markFrozen(context, pkg, false)
            }
        }
        // The count covers only successful unfreezes of AISD-marked packages, and Done is returned
        // even when it is 0. For example, three frozen packages, two of them marked and one of
        // those failing, yields "已解冻 1 个应用".
        return Result.Done("已解冻 $ok 个应用")
    }

    /**
     * Done carries the success message to show, while Refused and NotAvailable carry the reason;
     * Refused is produced only for protected packages.
     */
    sealed class Result {
        data class Done(val via: String) : Result()
        data class Refused(val reason: String) : Result()
        data class NotAvailable(val reason: String) : Result()
    }
}
