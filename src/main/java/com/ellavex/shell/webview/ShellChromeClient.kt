package com.ellavex.shell.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Implemented by the activity that shows the system file chooser for the page. */
interface FileChooserHost {
    fun onShowFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams?)
}

class ShellChromeClient(private val host: FileChooserHost) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        host.onShowFileChooser(filePathCallback, fileChooserParams)
        return true
    }
}
