package com.evvoro.plugin

/**
 * 插件主题令牌：颜色为字符串，radiusDp 为圆角（0..24），density 为 "compact"/"cozy"；未下发为 null。
 */
data class PluginTheme(
    val primary: String? = null,
    val background: String? = null,
    val surface: String? = null,
    val text: String? = null,
    val textDim: String? = null,
    val radiusDp: Int? = null,
    val density: String? = null,
)
