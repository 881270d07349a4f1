/*
 * Composes the web view screen: one remembered transparency flag, starting false, is handed to
 * both the web view's client and the scaffold content, so both work with the same state.
 */
package app.norvinia.ps2.norvinia

import android.webkit.WebView
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

class WebviewActivityContent(private val myWebView: WebView, private val activity: WebviewActivity) :
    @Composable
    (() -> Unit) {
    @Composable
    override fun invoke() {
        val backgroundTransparent = remember { mutableStateOf(false) }
        // This runs on every recomposition and installs a new client each time, though each one
        // gets the same remembered state.
        myWebView.setWebViewClient(WebviewActivityWebClient(backgroundTransparent))
        Scaffold { WebviewActivityScaffoldContent(activity, myWebView, backgroundTransparent).invoke(it) }
    }
}
