/*
 * Holds one streamed event's delta, which is nullable so events without one still map.
 */
package com.evvoro.ai

internal data class AnthDelta(val delta: AnthDeltaText?)
