/*
 * Maps the stored provider setting to a concrete AiProvider, passing the endpoint, key and model
 * from Prefs.
 */
package com.evvoro.ai

import com.evvoro.util.Prefs

/** 根据配置生成实际的 Provider。未识别的 provider 返回 MockProvider。 */
object AiProviders {
    /**
     * Matching is exact and case-sensitive, so "OpenAI" falls through to MockProvider.
     */
    fun create(prefs: Prefs): AiProvider = when (prefs.provider) {
        "openai" -> OpenAiProvider(prefs.endpoint, prefs.apiKey, prefs.model)
        "anthropic" -> AnthropicProvider(prefs.endpoint, prefs.apiKey, prefs.model)
        "gemini" -> GeminiProvider(prefs.endpoint, prefs.apiKey, prefs.model)
        else -> MockProvider  // mock / 未配置 / 未知值 → 内置离线问答，保证开箱即用
    }
}
