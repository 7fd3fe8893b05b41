/*
 * Retrofit declaration for Anthropic chat; each call supplies the URL, API key and version header,
 * and the reply maps to AnthResponse.
 */
package com.evvoro.ai

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

// ===== Anthropic (Claude) =====
interface AnthropicApi {
    @POST
    suspend fun chat(
        @Url url: String,
        @Header("x-api-key") key: String,
        @Header("anthropic-version") version: String,
        @Body body: AnthRequest,
    ): AnthResponse
}
