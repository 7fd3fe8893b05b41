package com.evvoro.ai

/** 响应侧候选项，承载其内容。 */
data class GemCandidate(val content: GemContent)
