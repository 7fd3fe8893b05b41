/*
 * Gates system-level actions behind Shizuku. init registers listeners, and once Shizuku is running
 * and has granted permission, tryBind binds AisdShizukuService. The connection stores its
 * interface in serviceBinder, which every action method reads. Until that field is set, or after a
 * disconnect, actions return false, an empty string or an empty list. getAppOps turns the
 * service's text output into AppOpUsage entries using the maps at the end of the file.
 */
package com.evvoro.engine

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import rikka.shizuku.Shizuku

/**
 * Shizuku 授权门禁与系统层能力桥接。
 *
 * 检测 Shizuku 是否在运行并已授权本 APP；授权后绑定 [AisdShizukuService]，
 * 通过它执行强制停止、冻结/解冻、悬浮窗屏蔽、列举冻结应用与读取 AppOps 等操作。
 * 服务未就绪或调用失败时，各操作返回 false / 空结果。
 */
object ShizukuGate {

    private val userServiceArgs: Shizuku.UserServiceArgs by lazy {
        Shizuku.UserServiceArgs(
            ComponentName("com.evvoro", AisdShizukuService::class.java.name)
        ).daemon(false).processNameSuffix("shizuku").debuggable(false)
            .version(267)
    }

    /** 已绑定的 UserService（进程内）；null 表示尚未就绪 */
    private var serviceBinder: IAisdShizuku? = null

    /**
     * A null or dead binder is ignored, which leaves serviceBinder null so actions keep failing
     * softly. Disconnect clears it for the same reason.
     */
    private val userServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            if (binder == null || !binder.pingBinder()) return
            serviceBinder = IAisdShizukuStub.asInterface(binder)
        }
        override fun onServiceDisconnected(name: ComponentName?) { serviceBinder = null }
    }

    // 权限请求结果回调（一次性，收到结果后清空）
    private var permissionCallback: ((Boolean) -> Unit)? = null
    private var permissionListener: Shizuku.OnRequestPermissionResultListener? = null
    private var binderListener: Shizuku.OnBinderReceivedListener? = null

    /**
     * 注册 Shizuku binder 与权限结果监听器（各只注册一次），并在已授权时尝试绑定 UserService。
     */
    fun init(context: Context) {
        // init can be called again: each listener is registered only once, and any exception from
        // Shizuku is swallowed, so init never throws.
        try {
            if (binderListener == null) {
                // The sticky variant also fires at once if Shizuku's binder has already arrived,
                // so binding is attempted whether init runs before or after Shizuku connects.
                val l = Shizuku.OnBinderReceivedListener { tryBind() }
                binderListener = l
                Shizuku.addBinderReceivedListenerSticky(l)
            }
            if (permissionListener == null) {
                val l = Shizuku.OnRequestPermissionResultListener { _, grantResult ->
                    val cb = permissionCallback
                    // The callback is cleared before it runs, so a requestPermission issued from
                    // inside it keeps its own new callback. Binding starts before the caller hears
                    // true.
                    permissionCallback = null
                    if (grantResult == PackageManager.PERMISSION_GRANTED) tryBind()
                    cb?.invoke(grantResult == PackageManager.PERMISSION_GRANTED)
                }
                permissionListener = l
                Shizuku.addRequestPermissionResultListener(l)
            }
            // 若已授权，立即尝试绑定
            tryBind()
        } catch (e: Throwable) {}
    }

    private fun tryBind() {
        if (!isAuthorized()) return
        try {
            Shizuku.bindUserService(userServiceArgs, userServiceConnection)
        } catch (e: Throwable) {}
    }

    /** Shizuku 服务 binder 是否在运行 */
    fun isInstalled(): Boolean = try {
        Shizuku.pingBinder()
    } catch (e: Throwable) {
        false
    }

    /** 当前是否已授权本 APP 使用 Shizuku */
    fun isAuthorized(): Boolean = try {
        isInstalled() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    } catch (e: Throwable) {
        false
    }

    /**
     * 请求 Shizuku 授权。
     * @param onResult 授权完成回调（true = 已授权；Shizuku 未运行或请求失败时为 false）
     */
    fun requestPermission(activity: Activity, code: Int, onResult: (Boolean) -> Unit) {
        if (!isInstalled()) {
            onResult(false)
            return
        }
        // Only one request is tracked. A second call before the result arrives replaces the first
        // callback, which then never fires.
        permissionCallback = onResult
        try {
            Shizuku.requestPermission(code)
        } catch (e: Throwable) {
            permissionCallback = null
            onResult(false)
        }
    }

    /** 强制停止指定包名进程 */
    fun forceStop(packageName: String): Boolean = try {
        // Returns false both when the service is not yet bound and when the remote call throws, so
        // callers cannot tell these cases apart.
        serviceBinder?.forceStop(packageName) ?: false
    } catch (e: Throwable) {
        false
    }

    /** 冻结应用 */
    fun freezeApp(packageName: String): Boolean = try {
        serviceBinder?.freezeApp(packageName) ?: false
    } catch (e: Throwable) {
        false
    }

    fun unfreezeApp(packageName: String): Boolean = try {
        serviceBinder?.unfreezeApp(packageName) ?: false
    } catch (e: Throwable) {
        false
    }

    fun blockOverlay(packageName: String, blocked: Boolean): Boolean = try {
        serviceBinder?.blockOverlay(packageName, blocked) ?: false
    } catch (e: Throwable) {
        false
    }

    fun listFrozenApps(): String = try {
        // An empty string is returned when the service is not bound or the call throws.
        serviceBinder?.listFrozenApps() ?: ""
    } catch (e: Throwable) {
        ""
    }

    /**
     * 读取指定包的 AppOps 授权状态并解析为结构化列表；服务未就绪或失败时返回空列表。
     */
    fun getAppOps(packageName: String): List<AppOpUsage> {
        val raw = try {
            serviceBinder?.getAppOps(packageName) ?: ""
        } catch (e: Throwable) {
            ""
        }
        return parseAppOps(raw)
    }

    /**
     * 解析 getAppOps 输出，每行格式：OP_NAME:状态。
     * 只采集状态以 allow 开头、且为已知 op 的条目。
     */
    private fun parseAppOps(raw: String): List<AppOpUsage> {
        val result = mutableListOf<AppOpUsage>()
        for (line in raw.lineSequence()) {
            // Splits at the first colon and does not trim. For example, "CAMERA:allow used" gives
            // name CAMERA and rest "allow used", hence op 26, isRecent true and high risk true.
            // "CAMERA: allow" is skipped because its rest starts with a space.
            val colon = line.indexOf(':')
            if (colon < 0) continue
            val name = line.substring(0, colon)
            val rest = line.substring(colon + 1)
            // 只取 allow 条目
            if (!rest.startsWith("allow")) continue
            // 按 op 名称查找 op code
            val opCode = OP_NAME_TO_CODE[name] ?: continue
            // An op must appear in both OP_NAME_TO_CODE and OP_LABELS to be kept; unknown names
            // are dropped silently.
            val label = OP_LABELS[opCode] ?: continue
            val isRecent = rest.contains("used") // 状态中含 used 表示已被使用
            val isHighRisk = opCode in HIGH_OPS
            result.add(AppOpUsage(opCode, label, isRecent, isHighRisk))
        }
        return result
    }
}

// ── AppOps 常量 ────────────────────────────────────────

private val OP_LABELS = mapOf(
    0 to "粗略位置", 1 to "精确定位", 2 to "GPS 定位",
    4 to "读取短信", 6 to "接收短信", 9 to "发送短信",
    12 to "读取设备标识(IMEI/序列号)", 13 to "读取日历", 14 to "读取通讯录",
    16 to "读取通话记录", 24 to "悬浮窗(可覆盖其他界面)",
    25 to "监听通知(可读取通知内容/验证码)",
    26 to "调用相机", 27 to "调用麦克风", 29 to "读取剪贴板",
    47 to "读取应用使用情况",
    70 to "后台持续运行", 71 to "开机自启动",
)

private val OP_NAME_TO_CODE = mapOf(
    "COARSE_LOCATION" to 0, "FINE_LOCATION" to 1, "GPS" to 2,
    "READ_SMS" to 4, "RECEIVE_SMS" to 6, "SEND_SMS" to 9,
    "READ_PHONE_STATE" to 12, "READ_CALENDAR" to 13, "READ_CONTACTS" to 14,
    "READ_CALL_LOG" to 16,
    "SYSTEM_ALERT_WINDOW" to 24,
    "ACCESS_NOTIFICATIONS" to 25,
    "CAMERA" to 26, "RECORD_AUDIO" to 27,
    "READ_CLIPBOARD" to 29, "GET_USAGE_STATS" to 47,
    "RUN_IN_BACKGROUND" to 70,
    "RUN_ANY_IN_BACKGROUND" to 71,
)

/**
 * Labelled ops 13, 47 and 70 are not in this set, so they are reported with isHighRisk false.
 */
private val HIGH_OPS = setOf(0, 1, 2, 4, 6, 9, 12, 14, 16, 24, 25, 26, 27, 29, 71)
