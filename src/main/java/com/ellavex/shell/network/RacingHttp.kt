package com.ellavex.shell.network
// SKELETON: replaced by the config helper
object RacingHttp {
    data class Result(val url: String, val body: String)
    suspend fun raceFirstSuccessWithUrl(urls: List<String>, timeoutMs: Long): Result? = TODO()
    suspend fun raceFirstSuccess(urls: List<String>, timeoutMs: Long): String? = TODO()
}
