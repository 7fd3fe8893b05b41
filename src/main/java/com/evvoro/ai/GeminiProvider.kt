/*
 * Connects a Gemini endpoint to AiProvider, with one blocking method and one streaming method.
 * Both build the same GemRequest: the history turns, then the new user message, with the system
 * prompt sent separately. chat posts through GeminiApi; stream serializes the request with gson
 * and hands an OkHttp request to streamSse.
 */
package com.evvoro.ai

import okhttp3.Request
import okhttp3.RequestBody

/** Google Gemini 云端。端点含 key= 则原样用，否则自动拼 apiKey。 */
class GeminiProvider(
    private val endpoint: String,
    private val apiKey: String,
    private val model: String,
) : AiProvider {

    override val id = "gemini"
    override val label = "Google Gemini"
    override val remote = true

    private val api = retrofit("https://generativelanguage.googleapis.com/").create(GeminiApi::class.java)

    override suspend fun chat(system: String, history: List<ChatMessage>, user: String): String {
        val contents = history.map {
            // Turns with role "assistant" become "model"; every other role is sent as "user".
            GemContent(if (it.role == "assistant") "model" else "user", listOf(GemPart(it.content)))
        } + GemContent("user", listOf(GemPart(user)))
        val req = GemRequest(contents, GemSystemInstruction(listOf(GemPart(system))))
        val url = if (endpoint.contains("key=")) endpoint else "$endpoint?key=$apiKey"
        val resp = api.generate(url, req)
        // Only the first candidate's first part is read; a null anywhere along the chain throws
        // IllegalStateException.
        return resp.candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text
            ?: error("云端返回为空")
    }

    /** 追加 alt=sse 走 SSE，事件体同 GemResponse。 */
    override suspend fun stream(system: String, history: List<ChatMessage>, user: String, onToken: (String) -> Unit): String {
        val contents = history.map {
            GemContent(if (it.role == "assistant") "model" else "user", listOf(GemPart(it.content)))
        } + GemContent("user", listOf(GemPart(user)))
        val req = GemRequest(contents, GemSystemInstruction(listOf(GemPart(system))))
        val body = gson.toJson(req)
        val base = if (endpoint.contains("?")) "$endpoint&alt=sse" else "$endpoint?alt=sse"
        // By this point base always contains "?", so the key is joined with "&", for example
        // "…:streamGenerateContent?alt=sse&key=K".
        val url = if (base.contains("key=")) base else "$base&key=$apiKey"
        val request = Request.Builder()
            .url(url)
            .addHeader("Accept", "text/event-stream")
            .post(RequestBody.create(JSON, body))
            .build()
        // Each SSE data payload is parsed as a GemResponse; the lambda yields null when an event
        // carries no text.
        return streamSse(request, onToken) { data ->
            gson.fromJson(data, GemResponse::class.java)
                .candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text
        }
    }
}
