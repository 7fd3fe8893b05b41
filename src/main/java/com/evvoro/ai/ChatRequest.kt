/*
 * Request body; temperature defaults to 0.3 and streaming stays off unless set.
 */
package com.evvoro.ai

data class ChatRequest(
    val model: String,
    val messages: List<ChatMessageOpen>,
    val temperature: Float = 0.3f,
    val stream: Boolean = false,
)
