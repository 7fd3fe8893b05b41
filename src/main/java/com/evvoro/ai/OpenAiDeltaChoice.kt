package com.evvoro.ai

/**
 * Wraps one nullable delta, so callers must check it before reading content.
 */
internal data class OpenAiDeltaChoice(
    val delta: OpenAiDeltaContent?
)
