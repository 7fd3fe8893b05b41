package com.evvoro.ai

/** One text part of a Gemini content; null when a streamed event carries none. */
data class GemPart(val text: String?)
