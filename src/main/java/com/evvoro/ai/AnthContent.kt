/*
 * One typed text block of an Anthropic reply; AnthResponse holds a list of these.
 */
package com.evvoro.ai

data class AnthContent(val type: String, val text: String)
