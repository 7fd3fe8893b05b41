/*
 * Force-stops a package off the main thread, shows a success or failure Toast, and on success
 * reloads its appops via loadAppOps.
 */
package com.evvoro.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.evvoro.R
import com.evvoro.engine.ShizukuGate
import com.evvoro.util.ScanStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 强制停止被分析 App。
 * 经 ShizukuGate 在后台执行，结果以 Toast 提示；成功后刷新应用行为（appops）。
 */
fun AppDetailActivity.doForceStop(pkg: String) {
    lifecycleScope.launch {
        // The Shizuku call runs on IO, and its Boolean result picks the Toast text.
        val ok = withContext(Dispatchers.IO) { ShizukuGate.forceStop(pkg) }
        withContext(Dispatchers.Main) {
            Toast.makeText(
                this@doForceStop, getString(if (ok) R.string.detail_force_stop_ok else R.string.detail_force_stop_fail),
                Toast.LENGTH_SHORT
            ).show()
            // A package missing from ScanStore gives null, so no refresh runs.
            if (ok) ScanStore.find(pkg)?.let { loadAppOps(it) }
        }
    }
}
