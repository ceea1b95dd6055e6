package com.ellavex.shell.webview

data class WebViewFailure(
    val errorType: String,
    val url: String,
    val errorCode: Int = 0,
    val httpStatus: Int = 0,
    val description: String = "",
    val diagnosticCode: String = ""
)
