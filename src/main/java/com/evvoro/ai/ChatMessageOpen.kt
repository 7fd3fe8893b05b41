/*
 * Role and content pair used in ChatRequest messages and ChatChoice replies.
 */
package com.evvoro.ai

data class ChatMessageOpen(val role: String, val content: String)
