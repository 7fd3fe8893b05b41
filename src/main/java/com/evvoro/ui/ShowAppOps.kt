/*
 * Fetches a package's appops via ShizukuGate on an IO thread and renders them into tvAppOps on the
 * main thread, one bulleted line per op with optional high-risk and recent markers, colouring the
 * whole text by whether any op is high.
 */
package com.evvoro.ui

import androidx.lifecycle.lifecycleScope
import com.evvoro.R
import com.evvoro.engine.AppInfo
import com.evvoro.engine.ShizukuGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Top 应用行为（appops）取证事实。
 * 后台读取被分析 App 的 appops，主线程渲染：含高危项时整段暖绯，否则正文色。
 */
fun AppDetailActivity.loadAppOps(app: AppInfo) {
    lifecycleScope.launch {
        val ops = withContext(Dispatchers.IO) { ShizukuGate.getAppOps(app.packageName) }
        withContext(Dispatchers.Main) {
            if (ops.isEmpty()) {
                binding.tvAppOps.text = getString(R.string.detail_appops_none)
                binding.tvAppOps.setTextColor(resources.getColor(R.color.aisd_text, null))
                // Returning here skips the builder, so the placeholder keeps the plain text
                // colour.
                return@withContext
            }
            val sb = StringBuilder()
            for (o in ops) {
                val mark = if (o.high) " " + getString(R.string.detail_appops_high) else ""
                val recent = if (o.recent) " · 最近使用" else ""
                sb.append("· ").append(o.label).append(mark).append(recent).append("\n")
            }
            // trimEnd drops the newline after the last op, so two ops give exactly two lines.
            binding.tvAppOps.text = sb.toString().trimEnd()
            // 任一 high → 暖绯突出；否则默认正文色。
            binding.tvAppOps.setTextColor(
                resources.getColor(
                    if (ops.any { it.high }) R.color.risk_high else R.color.aisd_text, null
                )
            )
        }
    }
}
