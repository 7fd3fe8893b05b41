/*
 * Retrofit endpoint that posts a ChatRequest to a full URL given per call, with a caller-supplied
 * Authorization header.
 */
package com.evvoro.ai

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

interface OpenAiApi {
    @POST
    suspend fun chat(
        @Url url: String,
        @Header("Authorization") auth: String,
        @Body body: ChatRequest
    ): ChatResponse
}
