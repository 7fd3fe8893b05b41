/*
 * Reply body whose content block list may be null when the payload has none.
 */
package com.evvoro.ai

data class AnthResponse(val content: List<AnthContent>?)
