/*
 * Reply wrapper; choices may be null, so readers must handle it missing.
 */
package com.evvoro.ai

data class ChatResponse(val choices: List<ChatChoice>?)
