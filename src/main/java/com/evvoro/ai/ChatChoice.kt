/*
 * One entry of ChatResponse.choices, holding the reply message.
 */
package com.evvoro.ai

data class ChatChoice(val message: ChatMessageOpen)
