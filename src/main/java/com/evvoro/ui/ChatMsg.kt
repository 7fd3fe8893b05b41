package com.evvoro.ui

/**
 * 聊天气泡的 UI 状态数据类。
 *
 * @param role  消息角色
 * @param text  气泡正文
 * @param pinned 是否固定显示
 */
data class ChatMsg(
    val role: String,
    val text: String,
    val pinned: Boolean = false
)
