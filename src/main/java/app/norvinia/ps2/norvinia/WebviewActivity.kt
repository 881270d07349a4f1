/*
 * Shows one web page full-screen beneath the app's back toolbar, with back presses stepping
 * through the page history first. The activity builds a single WebView in onCreate, enables
 * JavaScript and DOM storage, starts loading the address given by the overridable url property,
 * and hands that same view to the Compose content. WebviewActivityWebClient sets a shared
 * MutableState to false when a page starts and to true when it finishes.
 * WebviewActivityScaffoldContent reads that state and draws an opaque loading cover over the web
 * view while it is false. Subclasses such as PolicyPrivacyActivity only replace url.
 */
package app.norvinia.ps2.norvinia

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.norvinia.ps2.norvinia.views.BackToolbar
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.norvinia.views.NorviniaSurface

/** A web page (extra "url") under the app's back toolbar. */
open class WebviewActivity : ComponentActivity() {
    /**
     * Created once in onCreate and reused for the activity's whole life; onBackPressed reads it,
     * so it must be set before any back press can arrive.
     */
    private lateinit var webView: WebView

    /** The page to show. */
    protected open val url: String
        get() = intent.getStringExtra("url") ?: ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setupStatusBarColor(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Loading starts before setContent, so the page may already be fetching when AndroidView
        // first attaches this view.
        webView.loadUrl(url)
        setContent { WebviewActivityContent(webView, this).invoke() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the page history first, then leaves.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}

/** The privacy policy page. */
class PolicyPrivacyActivity : WebviewActivity() {
    /**
     * A fixed address, so any "url" extra in the launching intent is ignored by this activity.
     */
    override val url: String
        get() = PRIVACY_POLICY_URL

    companion object {
        const val PRIVACY_POLICY_URL = "https://app.example/privacy/"
    }
}

/** Sets [backgroundTransparent] once a page has loaded (the spinner then gives way to it). */
class WebviewActivityWebClient(private val backgroundTransparent: MutableState<Boolean>) : WebViewClient() {
    /**
     * Reset on every new page so the cover comes back for each navigation, not only for the first
     * load.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        backgroundTransparent.value = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        backgroundTransparent.value = true
    }
}

/** Back toolbar over the web view; a spinner covers the page until it has loaded. */
class WebviewActivityScaffoldContent(
    private val activity: WebviewActivity,
    private val webView: WebView,
    private val backgroundTransparent: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        NorviniaSurface(activity, padding) {
            Column(Modifier.fillMaxSize()) {
                BackToolbar(activity, showActions = false)
                Box(Modifier.fillMaxSize()) {
                    AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
                    // The cover is emitted after the AndroidView inside the same Box, so it is
                    // drawn on top and hides the page until the state turns true.
                    if (!backgroundTransparent.value) {
                        Box(Modifier.fillMaxSize().background(Style.Color.background)) {
                            Box(Modifier.size(42.dp).align(Alignment.Center)) { LoadingAnimation() }
                        }
                    }
                }
            }
        }
    }
}
