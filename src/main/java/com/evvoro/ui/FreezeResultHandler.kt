/*
 * Handles a freeze or unfreeze outcome. On success it logs the action, shows a matching toast and
 * re-renders the app from the scan store; on either failure it only shows the reason.
 */
package com.evvoro.ui

import android.widget.Toast
import com.evvoro.R
import com.evvoro.engine.AppControl
import com.evvoro.engine.InterceptBridge
import com.evvoro.util.ScanStore

/**
 * Handles the [InterceptBridge.Result] after a freeze/unfreeze call, renders
 * the updated app detail, and writes a log entry.
 */
internal fun AppDetailActivity.handleFreezeResult(
    r: InterceptBridge.Result, pkg: String, wasFrozen: Boolean
) {
    when (r) {
        is InterceptBridge.Result.Done -> {
            // wasFrozen is the state before the call, so true logs UNFREEZE and false logs FREEZE.
            AppControl.log(this, pkg, if (wasFrozen) "UNFREEZE" else "FREEZE", r.via)
            Toast.makeText(
                this,
                if (wasFrozen) R.string.detail_unfreeze_done else R.string.detail_freeze_done,
                Toast.LENGTH_LONG
            ).show()
            // If the scan store has no entry for this package, nothing is re-rendered.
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
