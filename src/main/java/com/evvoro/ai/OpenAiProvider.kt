/*
 * Sends OpenAI-style chat messages (system prompt, prior turns, then the user turn) to the
 * configured endpoint with a bearer key, either as one blocking call or as a server-sent-event
 * stream. chat and stream build the messages the same way and differ only in transport and in how
 * the reply text is extracted.
 */
package com.evvoro.ai

import okhttp3.Request
import okhttp3.RequestBody

/** OpenAI 兼容云端：请求发往配置的 endpoint（换 endpoint+model 即可对接其他兼容接口） */
class OpenAiProvider(private val endpoint: String, private val apiKey: String, private val model: String) : AiProvider {
    override val id = "openai"; override val label = "OpenAI 兼容接口"; override val remote = true
    private val api = retrofit("https://api.openai.com/").create(OpenAiApi::class.java)

    /**
     * Returns the first choice's message content; no choices, no message or null content ends in
     * an IllegalStateException from error.
     */
    override suspend fun chat(system: String, history: List<ChatMessage>, user: String): String {
        val msgs = mutableListOf(ChatMessageOpen("system", system))
        history.forEach { msgs.add(ChatMessageOpen(it.role, it.content)) }
        msgs.add(ChatMessageOpen("user", user))
        val resp = api.chat(endpoint, "Bearer $apiKey", ChatRequest(model, msgs))
        return resp.choices?.firstOrNull()?.message?.content ?: error("云端返回为空")
    }

    override suspend fun stream(
        system: String,
        history: List<ChatMessage>,
        user: String,
        onToken: (String) -> Unit,
    ): String {
        val msgs = mutableListOf(ChatMessageOpen("system", system))
        history.forEach { msgs.add(ChatMessageOpen(it.role, it.content)) }
        msgs.add(ChatMessageOpen("user", user))
        // Serialised by hand with stream = true because this path sends through OkHttp directly
        // instead of the Retrofit api.
        val json = gson.toJson(ChatRequest(model, msgs, stream = true))
        val req = Request.Builder().url(endpoint)
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("Accept", "text/event-stream")
            .post(RequestBody.create(JSON, json)).build()
        // Each event's data is parsed as a delta; the lambda yields the first choice's delta text,
        // or null when a chunk carries none.
        return streamSse(req, onToken) {
            gson.fromJson(it, OpenAiDelta::class.java).choices?.firstOrNull()?.delta?.content
        }
    }
}
