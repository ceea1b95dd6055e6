/*
 * Describes a single tunnel failure as plain strings; the optional fields default to empty.
 */
package com.ellavex.shell.network.tunnel

data class TunnelFailure(
    val code: String,
    val stage: String,
    val endpoint: String = "",
    val target: String = "",
    val detail: String = ""
)
