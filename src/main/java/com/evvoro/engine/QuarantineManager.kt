/*
 * Wraps device-admin state and activation, and opens the system app-details page. Its freeze,
 * unfreeze and isFrozen entry points return fixed results without touching the package. Activation
 * and settings launches report only whether starting the activity went through, and any exception
 * thrown becomes false.
 */
package com.evvoro.engine

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * 隔离管理器：设备管理员状态与激活、打开应用详情页。
 *
 * 冻结相关接口当前不提供实际能力。
 */
object QuarantineManager {

    sealed class FreezeResult {
        object Unsupported : FreezeResult()
    }

    /** 检查 AISD 是否已激活为设备管理员。 */
    fun isAdminActive(context: Context): Boolean {
        // If the DevicePolicyManager service is missing, admin is treated as not active rather
        // than raising an error.
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
        return dpm.isAdminActive(adminComponent(context))
    }

    /**
     * 发起设备管理员激活请求。返回是否成功发起系统对话框。
     */
    fun requestAdminActivation(context: Context): Boolean {
        return runCatching {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent(context))
            }
            context.startActivity(intent)
            // True means the activation screen was launched, not that the user granted admin
            // rights; call isAdminActive to learn the outcome.
            true
        }.getOrDefault(false)
    }

    /** 冻结应用。当前版本不提供冻结能力，始终返回 Unsupported。 */
    @Suppress("UNUSED_PARAMETER")
    fun freeze(context: Context, pkg: String): FreezeResult = FreezeResult.Unsupported

    /** 解冻应用。当前版本不提供冻结能力，始终返回 false。 */
    @Suppress("UNUSED_PARAMETER")
    fun unfreeze(context: Context, pkg: String): Boolean = false

    /** 检查应用是否处于隔离状态。当前版本不提供冻结能力，始终返回 false。 */
    @Suppress("UNUSED_PARAMETER")
    fun isFrozen(context: Context, pkg: String): Boolean = false

    private fun adminComponent(context: Context): ComponentName =
        ComponentName(context, DeviceAdminReceiver::class.java)

    /** 打开指定应用的系统详情页。 */
    fun openAppSettings(context: Context, pkg: String): Boolean {
        return runCatching {
            // The details screen is addressed by a package: scheme URI built from pkg.
            context.startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$pkg")
            ))
            true
        }.getOrDefault(false)
    }
}
