package com.evvoro.engine

import android.os.IInterface

/**
 * Binder interface for privileged app operations.
 */
interface IAisdShizuku : IInterface {
    /** Force stop a package */
    fun forceStop(packageName: String): Boolean

    /** Get app ops for a package */
    fun getAppOps(packageName: String): String

    /** Destroy the service */
    fun destroy()

    /** Freeze an app */
    fun freezeApp(packageName: String): Boolean

    /** Unfreeze a frozen app */
    fun unfreezeApp(packageName: String): Boolean

    /** Block or unblock an app's overlay */
    fun blockOverlay(packageName: String, blocked: Boolean): Boolean

    /** List all frozen packages */
    fun listFrozenApps(): String
}
