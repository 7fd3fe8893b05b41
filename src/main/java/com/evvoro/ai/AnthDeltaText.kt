/*
 * Text fragment of a streamed delta, nullable so events without text still map.
 */
package com.evvoro.ai

internal data class AnthDeltaText(val text: String?)
