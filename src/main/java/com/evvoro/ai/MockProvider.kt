/*
 * Offline provider that always reports itself reachable. It folds chat history into the user text,
 * then answers through MockAnalyzer.answerFromPrompt.
 */
package com.evvoro.ai

/**
 * 离线引擎：一律走【本地规则】分析（MockAnalyzer），不连接任何云端大模型。
 */
object MockProvider : AiProvider {
    override val id: String = "offline"
    override val label: String = "本地规则引擎（离线）"
    override val remote: Boolean = false

    override suspend fun ping(): Boolean = true

    override suspend fun chat(system: String, history: List<ChatMessage>, user: String): String {
        val ctx = history.joinToString("；") {
            if (it.role == "user") "用户问：${it.content}"
            else "助手答：${it.content}"
        }
        // With empty history the user text passes through unchanged; otherwise the context joins
        // the text after the question tag.
        val enriched = if (ctx.isBlank()) user else "$user\n（对话上下文：$ctx）"
        return MockAnalyzer.answerFromPrompt(enriched)
    }
}
