package com.evvoro.ai

/**
 * Nullable text field; callers must handle null before appending it.
 */
internal data class OpenAiDeltaContent(
    val content: String?
)
