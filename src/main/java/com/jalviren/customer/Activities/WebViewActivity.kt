/*
 * Shows one of three kinds of content in a single WebView, chosen by the "type" extra of the
 * launching Intent: a remote payment page, a centred image built into a small HTML page, or HTML
 * text stored under the "page" key through SharedHelper. onCreate shows the progress loader,
 * configures the settings and starts loading, then attaches a WebViewClient that hides the loader
 * when a page finishes or fails. For payments, the first started page whose URL carries a success
 * query parameter ends the activity and returns that value. The back button steps through WebView
 * history before leaving the screen.
 */
package com.jalviren.customer.Activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import com.jalviren.customer.Helper.SharedHelper
import com.jalviren.customer.R
import com.jalviren.customer._base.BaseActivity
import org.json.JSONObject

class WebViewActivity : BaseActivity() {

    private lateinit var webView: WebView

    override
    fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_custom_webview)
        super.onCreate(savedInstanceState)
        // The loader stays visible until onPageFinished, onReceivedError or a payment result
        // dismisses it.
        progressLoader.show()
        // This must be assigned before configureWebView and loadWebViewContent run, because both
        // read the lateinit field.
        webView = findViewById(R.id.livechatwebview)
        configureWebView()
        loadWebViewContent()

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // A payment page ends on a URL with success=true|false: that is this screen's result.
                val success = Uri.parse(url).takeIf { it.isHierarchical }?.getQueryParameter("success")
                if (intent.getStringExtra("type") == "payment_gateway" && success != null) {
                    progressLoader.dismiss()
                    setResult(RESULT_OK, Intent().putExtra("success", success))
                    finish()
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressLoader.dismiss()
            }

            // The failed page is replaced by a local page showing the error code, with the
            // description and failing URL HTML-escaped.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                progressLoader.dismiss()
                showErrorPage(errorCode, description, failingUrl)
            }
        }
        // Remote debugging of page contents is turned on only when the installed app is built
        // debuggable.
        android.webkit.WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        );
    }

    /**
     * Token refresh results are ignored by this screen.
     */
    override fun refreshTokenResponse(tokenObj: JSONObject) {}

    /**
     * JavaScript and DOM storage are enabled for loaded pages. Pinch zoom works but the on-screen
     * zoom buttons are hidden, and a page starts zoomed out to fit its wide viewport.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            domStorageEnabled = true
        }
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        // Returning false leaves every touch to the WebView's own scrolling and zoom handling.
        webView.setOnTouchListener { _, _ -> false }
    }

    private fun loadWebViewContent() {
        // The type is lowercased so "Image_View" or "PAYMENT_GATEWAY" select the same branch; a
        // missing type falls through to the stored-page branch.
        val type = intent.getStringExtra("type")?.lowercase()
        when (type) {
            "payment_gateway" -> {
                val paymentUrl = intent.getStringExtra("url")
                // Only http and https URLs are loaded; a javascript:, file: or scheme-less value
                // shows the error page instead.
                val scheme = paymentUrl?.let { Uri.parse(it.trim()).scheme?.lowercase() }
                if (!paymentUrl.isNullOrBlank() && (scheme == "https" || scheme == "http")) {
                    webView.loadUrl(paymentUrl)
                } else {
                    loadErrorContent("Invalid URL provided.")
                }
            }
            "image_view" -> {
                val imageUrl = intent.getStringExtra("image_url")
                if (!imageUrl.isNullOrBlank()) {
                    // The URL is HTML-escaped so quotes inside it cannot end the src attribute.
                    // The onerror handler clears itself before swapping in the placeholder, so a
                    // failing placeholder does not trigger it again.
                    val imageHtml = """
                    <!DOCTYPE html>
                    <html lang="en">
                    <head>
                        <meta name="viewport" content="width=device-width, initial-scale=1.0">
                        <style>
                            body {
                                margin: 0;
                                padding: 0;
                                display: flex;
                                justify-content: center;
                                align-items: center;
                                height: 100vh;
                                background-color: #f5f5f5;
                            }
                            img {
                                max-width: 100%;
                                max-height: 100%;
                                object-fit: contain;
                            }
                        </style>
                    </head>
                    <body>
                        <img src="${TextUtils.htmlEncode(imageUrl)}" alt="Driver Document" 
                            onerror="this.onerror=null; this.src='https://via.placeholder.com/800x1000?text=Image+Not+Found';">
                    </body>
                    </html>
                """.trimIndent()
                    // The image URL must be absolute, because this HTML is loaded with a null base
                    // URL.
                    webView.loadDataWithBaseURL(null, imageHtml, "text/html", "UTF-8", null)
                } else {
                    loadErrorContent("No image available.")
                }
            }
            else -> {
                // The "page" extra is used as the SharedHelper key, and the stored value is
                // inserted into the body unescaped, so it renders as HTML markup.
                val pageType = intent.getStringExtra("page")
                // Get content from SharedHelper
                val content = SharedHelper.getKey(this, pageType)
                if (!content.isNullOrBlank()) {
                    val htmlData = wrapHtmlContent(content)
                    webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null)
                } else {
                    loadErrorContent("No content available to display.")
                }
            }
        }
    }

    /**
     * Every stored page gets the same head, including the fixed title, and the content is placed
     * in the body exactly as given.
     */
    private fun wrapHtmlContent(content: String): String {
        return """
        <!DOCTYPE html>
        <html>
        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <title>Privacy Policy</title>
            <style>
                body { font-family: Arial, sans-serif; padding: 16px; line-height: 1.6; }
                ul { padding-left: 20px; }
            </style>
        </head>
        <body>
            $content
        </body>
        </html>
    """.trimIndent()
    }

    private fun showErrorPage(errorCode: Int, description: String, failingUrl: String) {
        val errorHtml = """
            <html>
            <body>
                <h2>Page Load Error</h2>
                <p>Error Code: $errorCode</p>
                <p>Description: ${TextUtils.htmlEncode(description)}</p>
                <p>URL: ${TextUtils.htmlEncode(failingUrl)}</p>
            </body>
            </html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
    }

    /**
     * Callers pass fixed strings from this class, and they are inserted without escaping.
     */
    private fun loadErrorContent(message: String) {
        val errorHtml = """
            <html>
            <body>
                <h2>Error</h2>
                <p>$message</p>
            </body>
            </html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
    }

    override
    fun onBackPressed() {
        // Back first walks the WebView's history and leaves the screen only when no earlier page
        // remains.
        if (webView.canGoBack()) {
            webView.goBack()
        }  else {
            super.onBackPressed()
            finish()
        }
    }

    /**
     * Returns null when the launcher sent no "page_name" extra.
     */
    override fun getToolbarTitle(): String? {
        return intent.getStringExtra("page_name")
    }
}
