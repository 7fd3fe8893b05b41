package com.evvoro.ui

import com.evvoro.engine.InterceptBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Toggles the freeze state of [pkg]:
 *  - Freezes if [wasFrozen] is false, unfreezes if true.
 *
 * Shows appropriate toast feedback and, on success, logs the action.
 */
internal suspend fun AppDetailActivity.toggleFreezeJob(pkg: String, wasFrozen: Boolean) {
    // The bridge call runs on IO, and the result is handled on Main because it shows toasts and
    // re-renders views.
    val r = withContext(Dispatchers.IO) {
        if (wasFrozen) InterceptBridge.unfreeze(this@toggleFreezeJob, pkg)
        else InterceptBridge.freeze(this@toggleFreezeJob, pkg)
    }
    withContext(Dispatchers.Main) {
        handleFreezeResult(r, pkg, wasFrozen)
    }
}
