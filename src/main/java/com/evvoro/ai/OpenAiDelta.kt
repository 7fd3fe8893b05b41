package com.evvoro.ai

/**
 * Holds a nullable choices list, so callers must handle its absence.
 */
internal data class OpenAiDelta(
    val choices: List<OpenAiDeltaChoice>?
)
