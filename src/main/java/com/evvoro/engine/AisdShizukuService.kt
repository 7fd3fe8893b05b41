/*
 * Runs package operations that need elevated rights inside a Shizuku user service: force-stopping,
 * disabling or re-enabling apps, toggling the overlay app-op, listing disabled packages and
 * reporting granted sensitive app-ops. Callers reach these through the binder returned by onBind.
 * Each binder method catches any Throwable and reports failure as false or an empty string. Hidden
 * framework methods are reached by reflection. freezeApp, unfreezeApp and blockOverlay first check
 * the name against SAFE_PKG, and freezeApp and blockOverlay also refuse this app's own package.
 */
package com.evvoro.engine

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder

/**
 * Shizuku UserService：执行强停、冻结/解冻、AppOps 查询与设置等需要高权限的操作。
 */
class AisdShizukuService : Service() {

    private val binder = object : IAisdShizukuStub() {
        // Calls the hidden forceStopPackage reflectively; true only means the invocation returned
        // without throwing.
        override fun forceStop(packageName: String): Boolean = try {
            val am = getSystemService(ActivityManager::class.java)
            ActivityManager::class.java.getMethod("forceStopPackage", String::class.java)
                .invoke(am, packageName)
            true
        } catch (_: Throwable) { false }

        // Resolves the package's uid and passes it with the name to getOpsForPackage, then
        // flattens the result through serializeOps; an unknown package or any reflection failure
        // yields "".
        override fun getAppOps(packageName: String): String = try {
            val uid = packageManager.getPackageUid(packageName, 0)
            val m = AppOpsManager::class.java.getMethod(
                "getOpsForPackage", Int::class.javaPrimitiveType, String::class.java, Array<String>::class.java
            )
            val raw = m.invoke(getSystemService(AppOpsManager::class.java), uid, packageName, null)
            serializeOps(raw)
        } catch (_: Throwable) { "" }

        override fun freezeApp(packageName: String): Boolean {
            // Rejects names failing SAFE_PKG and this app's own package, so the service cannot
            // disable the app that drives it.
            if (!SAFE_PKG.matches(packageName) || packageName == packageNameOfSelf()) return false
            return try {
                packageManager.setApplicationEnabledSetting(
                    packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
                val am = getSystemService(ActivityManager::class.java)
                ActivityManager::class.java.getMethod("forceStopPackage", String::class.java)
                    .invoke(am, packageName)
                true
            } catch (_: Throwable) { false }
        }

        // Restores the DEFAULT enabled state rather than ENABLED, so the state declared in the
        // app's manifest applies again.
        override fun unfreezeApp(packageName: String): Boolean {
            if (!SAFE_PKG.matches(packageName)) return false
            return try {
                packageManager.setApplicationEnabledSetting(
                    packageName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0)
                true
            } catch (_: Throwable) { false }
        }

        override fun blockOverlay(packageName: String, blocked: Boolean): Boolean {
            if (!SAFE_PKG.matches(packageName) || packageName == packageNameOfSelf()) return false
            return try {
                val mode = if (blocked) AppOpsManager.MODE_IGNORED else AppOpsManager.MODE_ALLOWED
                val ops = getSystemService(AppOpsManager::class.java)
                val uid = packageManager.getPackageUid(packageName, 0)
                // The overlay op's numeric code is looked up by name at runtime through strOpToOp
                // instead of being hard-coded.
                val opsCode = AppOpsManager::class.java
                    .getMethod("strOpToOp", String::class.java)
                    .invoke(ops, "android:system_alert_window") as Int
                AppOpsManager::class.java.getMethod(
                    "setMode", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    String::class.java, Int::class.javaPrimitiveType
                ).invoke(ops, opsCode, uid, packageName, mode)
                // The force-stop runs after the mode change; if it throws, the method returns
                // false even though the new mode was already set.
                val am = getSystemService(ActivityManager::class.java)
                ActivityManager::class.java.getMethod("forceStopPackage", String::class.java)
                    .invoke(am, packageName)
                true
            } catch (_: Throwable) { false }
        }

        // Lists installed packages whose enabled setting is exactly DISABLED, one per line; other
        // states such as DISABLED_USER are not listed, and any failure yields "".
        override fun listFrozenApps(): String {
            return try {
                val sb = StringBuilder()
                val pm = packageManager
                pm.getInstalledApplications(0).forEach { ai ->
                    if (pm.getApplicationEnabledSetting(ai.packageName) ==
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    ) sb.append(ai.packageName).append('\n')
                }
                sb.toString()
            } catch (_: Throwable) { "" }
        }

        // Ends the whole process that hosts the service, not just this binding.
        override fun destroy() { System.exit(0) }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private fun packageNameOfSelf(): String = "com.evvoro.security"

    /** getOpsForPackage 返回的是反射类型 List<PackageOps>，这里手工解出敏感 op 的当前模式 */
    private fun serializeOps(raw: Any?): String {
        val sb = StringBuilder()
        // If any of these class or method lookups fails, the exception leaves serializeOps and
        // getAppOps turns it into "".
        val pkgOpsClass = Class.forName("android.app.AppOpsManager\$PackageOps")
        val opEntryClass = Class.forName("android.app.AppOpsManager\$OpEntry")
        val getOps = pkgOpsClass.getMethod("getOps")
        val getOp = opEntryClass.getMethod("getOp")
        val getMode = opEntryClass.getMethod("getMode")
        // 优先 getLastAccessTime(int)；没有则退到 getTime
        val getAccess = try {
            opEntryClass.getMethod("getLastAccessTime", Int::class.javaPrimitiveType)
        } catch (e: NoSuchMethodException) {
            opEntryClass.getMethod("getTime")
        }
        val list = raw as? List<*> ?: return ""
        for (po in list) {
            val ops = runCatching { getOps.invoke(po) as? List<*> }.getOrNull() ?: continue
            for (e in ops) {
                val op = (getOp.invoke(e) as? Int) ?: continue
                val mode = (getMode.invoke(e) as? Int) ?: continue
                // Only ops in MODE_ALLOWED whose code appears in CODE_TO_NAME are written; other
                // modes and unmapped codes are skipped.
                if (mode != AppOpsManager.MODE_ALLOWED) continue
                val name = CODE_TO_NAME[op] ?: continue
                // A failed or non-Long access-time read counts as 0, so that op is reported as
                // plain allow.
                val recent = runCatching {
                    // 单参变体传全部标志（OP_FLAGS_ALL = 0x1F），无参变体直接调用
                    val r = if (getAccess.parameterTypes.size == 1) getAccess.invoke(e, 0x1F) else getAccess.invoke(e)
                    (r as? Long) ?: 0L
                }.getOrDefault(0L)
                // Example: a last access time of 0 gives "CAMERA:allow", while any positive value
                // gives "CAMERA:allow+used".
                sb.append(name).append(':').append(if (recent > 0) "allow+used" else "allow").append('\n')
            }
        }
        return sb.toString()
    }

    companion object {
        /**
         * Accepts dotted names that start with a letter, followed by segments of letters, digits
         * or underscores; "com.example.app" passes, while "", "1app", "a..b" or names with spaces
         * or slashes fail.
         */
        private val SAFE_PKG = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)*$")

        // AppOpsManager op code -> 名，供 getAppOps 输出使用
        private val CODE_TO_NAME = mapOf(
            0 to "COARSE_LOCATION", 1 to "FINE_LOCATION", 2 to "GPS",
            14 to "READ_SMS", 16 to "RECEIVE_SMS", 20 to "SEND_SMS",
            51 to "READ_PHONE_STATE", 8 to "READ_CALENDAR", 4 to "READ_CONTACTS",
            6 to "READ_CALL_LOG", 24 to "SYSTEM_ALERT_WINDOW",
            25 to "ACCESS_NOTIFICATIONS", 26 to "CAMERA",
            27 to "RECORD_AUDIO", 29 to "READ_CLIPBOARD", 43 to "GET_USAGE_STATS",
            63 to "RUN_IN_BACKGROUND", 70 to "RUN_ANY_IN_BACKGROUND"
        )
    }
}
