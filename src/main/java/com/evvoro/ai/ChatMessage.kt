package com.evvoro.ai

/** Message history element (role and content). */
data class ChatMessage(val role: String, val content: String)
