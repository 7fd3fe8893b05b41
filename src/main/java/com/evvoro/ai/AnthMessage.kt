/*
 * One conversation turn for an Anthropic request: a role with plain-text content.
 */
package com.evvoro.ai

data class AnthMessage(val role: String, val content: String)
