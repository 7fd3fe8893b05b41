package com.evvoro.ui

import com.evvoro.engine.InterceptBridge

/**
 * 执行悬浮窗拦截/恢复，返回 [InterceptBridge.Result]。
 *
 * @param pkg     目标包名
 * @param blocked true=拦截 / false=恢复
 */
internal suspend fun AppDetailActivity.blockOverlayCall(pkg: String, blocked: Boolean) =
    InterceptBridge.blockOverlay(this, pkg, blocked)
