/*
 * System prompt wrapper, which has parts but no role, unlike GemContent.
 */
package com.evvoro.ai

data class GemSystemInstruction(val parts: List<GemPart>)
