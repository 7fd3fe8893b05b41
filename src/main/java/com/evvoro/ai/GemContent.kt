/*
 * One conversation turn sent to Gemini: a role and its text parts.
 */
package com.evvoro.ai

data class GemContent(val role: String, val parts: List<GemPart>)
