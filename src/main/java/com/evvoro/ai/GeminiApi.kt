/*
 * Retrofit contract that POSTs a GemRequest to a full per-call URL and parses the GemResponse.
 */
package com.evvoro.ai

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface GeminiApi {
    @POST
    suspend fun generate(@Url url: String, @Body body: GemRequest): GemResponse
}
