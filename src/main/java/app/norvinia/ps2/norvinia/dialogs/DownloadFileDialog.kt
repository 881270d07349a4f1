/*
 * Shows a dimmed full-screen overlay while the dialog manager reports it as visible. The overlay
 * holds a card with a lock icon, a fixed "https" label, the given title and an embedded WebView
 * that loads the url. When a page in the WebView starts a download, the listener restores the
 * primary status bar color, hides the dialog and passes the download url and its content length to
 * onDownload. Tapping the overlay outside the card also hides the dialog and restores the status
 * bar color.
 */
package app.norvinia.ps2.norvinia.dialogs

import android.app.Activity
import android.net.Uri
import android.webkit.DownloadListener
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.DialogManager
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils

@Composable
fun DownloadFileDialog(onDownload: (url: String, size: Long) -> Unit, dialogManager: DialogManager, url: String, title: String) {
    val context = LocalContext.current

    // Everything here, the WebView included, sits inside this branch, so hiding the dialog drops
    // it from composition and runs the dispose below.
    if (dialogManager.visibility.value) {
        // Keyed on context and url, so a new url builds and loads a fresh WebView instead of
        // reusing the old one.
        val view = remember(context, url) {
            WebView(context).also { view ->
                view.settings.javaScriptEnabled = false
                view.loadUrl(url)
                view.settings.javaScriptEnabled = true
                view.settings.domStorageEnabled = true
                view.settings.userAgentString = "Android"
                view.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        url: String,
                    ): Boolean {
                        // The parsed host must equal this string exactly, so only that bare host
                        // is consumed by returning true; any other host, or a url whose host is
                        // null, falls through.
                        if (Uri.parse(url).host == "mediafire.com") {
                            // Block navigation to mediafire.com pages
                            return true
                        }
                        // Returning false lets the WebView load the url itself.
                        return false
                    }
                }
            }
        }
        // Keyed on the view, so the previous WebView is destroyed when it is replaced or when the
        // dialog leaves composition.
        DisposableEffect(view) {
            onDispose { view.destroy() }
        }

        val listener = remember(onDownload, context, dialogManager) {
            DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                Utils.changeStatusBarColor(context as Activity, R.color.primary)
                // The status bar is reset and the dialog hidden before onDownload runs, so the
                // caller takes over with the dialog already closed.
                dialogManager.setVisibility(false)
                onDownload(url, contentLength)
            }
        }
        // This runs on every recomposition, but it only sets the same remembered listener again
        // unless one of its keys changed.
        view.setDownloadListener(listener)

        // Runs on every recomposition while the dialog is visible; the cast means this composable
        // must be hosted in an Activity, or it throws ClassCastException.
        Utils.changeStatusBarColor(context as Activity, R.color.statusBarColor)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Style.Color.backgroundDialog)
                .clickable {
                    dialogManager.setVisibility(false)
                    Utils.changeStatusBarColor(context as Activity, R.color.primary)
                },
        ) {
            // The empty clickable further down on this card consumes taps, so they never reach the
            // overlay's clickable and do not close the dialog.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.8F)
                    .height(340.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Style.Color.background3)
                    .align(Alignment.Center)
                    .clickable {}
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                            .height(20.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Image(
                            painter = painterResource(R.drawable.lock_icon),
                            contentDescription = "",
                            modifier = Modifier
                                .size(15.dp)
                                .offset(x = 0.dp, y = 2.dp),
                            colorFilter = ColorFilter.tint(Style.Color.green)
                        )
                        Text(
                            text = "https",
                            color = Style.Color.green,
                        )

                        Spacer(modifier = Modifier.width(10.dp))
                        // A single line with an ellipsis keeps a long title inside the 20dp-high
                        // header row.
                        Text(
                            text = title,
                            color = Style.Color.textColor,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // The factory returns the WebView that was already remembered instead of
                    // creating one, so the loaded page survives recompositions.
                    AndroidView(
                        factory = { view },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }

}
