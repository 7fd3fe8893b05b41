/*
 * Request body: ordered conversation turns plus a separate, role-less system instruction.
 */
package com.evvoro.ai

data class GemRequest(val contents: List<GemContent>, val systemInstruction: GemSystemInstruction)
