package com.ellavex.shell.config
import android.content.Context
// SKELETON: replaced by the config helper
object QuickJsResolver {
    suspend fun resolveAddressPlan(ctx: Context, config: QuickJsConfig): QuickJsAddressPlan = TODO()
    suspend fun resolveDiscoveryUrls(ctx: Context, config: QuickJsConfig): List<String> = TODO()
    suspend fun resolveTunnelConfig(ctx: Context, config: QuickJsConfig, tunnelJson: String): String? = TODO()
    fun mergeRuntimePolicy(base: String?, overlay: String?): String? = TODO()
    fun mergeTunnelConfig(base: String?, overlay: String?): String? = TODO()
}
