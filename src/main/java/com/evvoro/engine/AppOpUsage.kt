package com.evvoro.engine

/** Usage entry for a single AppOps operation. */
data class AppOpUsage(
    val op: Int,
    val label: String,
    /** Whether the op was used recently. */
    val recent: Boolean,
    /** Whether this op is high-risk. */
    val high: Boolean
)
