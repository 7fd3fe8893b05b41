package com.evvoro.ui

import android.widget.Toast
import com.evvoro.engine.AppControl
import com.evvoro.engine.InterceptBridge
import com.evvoro.util.ScanStore

/**
 * Handles the [InterceptBridge.Result] after an overlay block/restore call.
 * Updates the overlay block list, logs the action and re-renders the detail.
 */
internal fun AppDetailActivity.handleOverlayResult(
    r: InterceptBridge.Result, pkg: String, blocked: Boolean
) {
    when (r) {
        is InterceptBridge.Result.Done -> {
            // The "overlay_blocked" list changes only after Done, so a refused or unavailable call
            // leaves it untouched.
            AppControl.setList(this, AppControl.LIST_OVERLAY_BLOCKED, pkg, blocked)
            AppControl.log(
                this, pkg, if (blocked) "BLOCK_OVERLAY" else "RESTORE_OVERLAY", r.via
            )
            // The toast shows the route reported in r.via rather than a fixed string.
            Toast.makeText(this, r.via, Toast.LENGTH_SHORT).show()
            ScanStore.find(pkg)?.let { render(it) }
        }
        is InterceptBridge.Result.NotAvailable -> {
            Toast.makeText(this, r.reason, Toast.LENGTH_LONG).show()
        }
        is InterceptBridge.Result.Refused -> {
            Toast.makeText(this, r.reason, Toast.LENGTH_LONG).show()
        }
    }
}
