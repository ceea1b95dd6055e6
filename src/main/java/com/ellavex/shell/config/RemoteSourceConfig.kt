package com.ellavex.shell.config

data class SplashImage(
    val source: String,
    val durationMs: Long,
    val clickUrl: String?
)

data class DiscoveryCrypto(
    val enabled: Boolean,
    val alg: String,
    val kid: String,
    val keySource: String
)

data class QuickJsConfig(
    val enabled: Boolean,
    val urls: List<String>,
    val kid: String,
    val keySource: String,
    val timeoutMs: Long
)

/** What the QuickJS scripts set with setAddressPlan. */
data class QuickJsAddressPlan(
    val configApis: List<String> = emptyList(),
    val discoveryUrls: List<String> = emptyList(),
    val fallbackApis: List<String> = emptyList(),
    val runtimePolicyJson: String? = null,
    val tunnelJson: String? = null,
    val updateCheckUrl: String = ""
) {
    companion object {
        val EMPTY = QuickJsAddressPlan()
    }
}

data class RemoteSourceConfig(
    val discoveryUrls: List<String>,
    val fallbackApis: List<String>,
    val discoveryCrypto: DiscoveryCrypto,
    val quickJs: QuickJsConfig
) {
    companion object {
        val EMPTY = RemoteSourceConfig(
            discoveryUrls = emptyList(),
            fallbackApis = emptyList(),
            discoveryCrypto = DiscoveryCrypto(false, "aes-256-gcm", "default-v1", "url-sha256"),
            quickJs = QuickJsConfig(false, emptyList(), "default-v1", "url-sha256", 3000L)
        )
    }
}
