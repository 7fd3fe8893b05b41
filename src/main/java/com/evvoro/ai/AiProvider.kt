package com.evvoro.ai

/**
 * AI 提供者统一接口。
 * 便于在不动 UI 的前提下切换 OpenAI / Anthropic / Gemini 等 Provider。
 * 多轮上下文由调用方维护为 ChatMessage 列表，在 [history] 中传入。
 */
interface AiProvider {
    /** @param system 系统提示词  @param history 历史消息 @param user 当前用户输入 */
    suspend fun chat(system: String, history: List<ChatMessage> = emptyList(), user: String): String

    val id: String       // provider key
    val label: String    // 显示名
    val remote: Boolean  // true = 远程需联网；false = 本地

    /** 最小建链测试：发极短请求，回复非空即视为可用。 */
    suspend fun ping(): Boolean = runCatching {
        // Any failure, including a network one, yields false; only cancellation propagates.
        chat("你是安全助手，请只回复一个词：ok", emptyList(), "ping").isNotBlank()
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }.getOrDefault(false)

    /**
     * 流式输出（默认回落为一次性；各 Provider 可覆写为真流式 SSE）。
     * @param onToken 每收到一段文本片段调用一次
     * @return 完整拼接后的回答
     */
    suspend fun stream(
        system: String,
        history: List<ChatMessage> = emptyList(),
        user: String,
        onToken: (String) -> Unit,
    ): String {
        // This fallback waits for the full reply, then delivers it as one token.
        val full = chat(system, history, user)
        onToken(full)
        return full
    }
}
