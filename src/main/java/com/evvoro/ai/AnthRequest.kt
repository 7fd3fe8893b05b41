/*
 * Anthropic chat request body, which by default caps the reply at 1024 tokens and turns streaming
 * off.
 */
package com.evvoro.ai

data class AnthRequest(
    val model: String,
    val system: String,
    val messages: List<AnthMessage>,
    val max_tokens: Int = 1024,
    val stream: Boolean = false,
)
