/*
 * Reply body; candidates may be null, so readers use safe calls.
 */
package com.evvoro.ai

data class GemResponse(val candidates: List<GemCandidate>?)
