/*
 * Talks to a Claude Messages endpoint either in one blocking call or as a server-sent-event
 * stream. Both paths send the prior history in order, with the new user turn appended last. chat
 * goes through a Retrofit interface, while stream builds the OkHttp request itself and lets
 * streamSse pull the delta text out of each event.
 */
package com.evvoro.ai

import okhttp3.Request
import okhttp3.RequestBody

/** Anthropic Claude (cloud): Messages API + SSE streaming. */
class AnthropicProvider(
    private val endpoint: String,
    private val apiKey: String,
    private val model: String,
) : AiProvider {
    override val id = "anthropic"
    override val label = "Anthropic Claude"
    override val remote = true

    private val api = retrofit("https://api.anthropic.com/").create(AnthropicApi::class.java)

    override suspend fun chat(system: String, history: List<ChatMessage>, user: String): String {
        val msgs = history.map { AnthMessage(it.role, it.content) } + AnthMessage("user", user)
        val resp = api.chat(endpoint, apiKey, "2023-06-01", AnthRequest(model, system, msgs))
        // Only the first content block's text is returned; a null or empty content list throws
        // IllegalStateException through error.
        return resp.content?.firstOrNull()?.text ?: error("云端返回为空")
    }

    override suspend fun stream(system: String, history: List<ChatMessage>, user: String, onToken: (String) -> Unit): String {
        val msgs = history.map { AnthMessage(it.role, it.content) } + AnthMessage("user", user)
        val body = gson.toJson(AnthRequest(model, system, msgs, stream = true))
        val req = Request.Builder()
            .url(endpoint)
            .addHeader("x-api-key", apiKey)
            .addHeader("anthropic-version", "2023-06-01")
            .addHeader("Accept", "text/event-stream")
            .post(RequestBody.create(JSON, body))
            .build()
        // Each event payload is parsed as AnthDelta, and events that carry no delta give null
        // text.
        return streamSse(req, onToken) { data -> gson.fromJson(data, AnthDelta::class.java).delta?.text }
    }
}
