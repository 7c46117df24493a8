/*
 * Hosts the page in a WebView and hands the PlayerView and that WebView to one AppManager. The
 * AppManager gets the page's script calls through its jsReceiver and is told when each page
 * finishes loading and when the activity pauses or resumes.
 */
package tv.melnolia.android.box

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView

class MainActivity : AppCompatActivity() {

    private lateinit var appManager: AppManager
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById<WebView>(R.id.webView)!!
        appManager = AppManager(this, findViewById<PlayerView>(R.id.playerView)!!, webView)

        webView.settings.javaScriptEnabled = true
        // Registered before loadUrl, so the page's script finds the interface on its first load.
        webView.addJavascriptInterface(appManager.jsReceiver, JsReceiver.NAME)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                appManager.onPageLoaded()
            }
        }
        webView.loadUrl(appManager.stbUrl)
    }

    override fun onPause() {
        super.onPause()
        appManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        appManager.onResume()
    }

    fun onWebviewAppInitialized() {
        // Interface calls from the page arrive off the main thread, and views may only be changed
        // on the main thread.
        runOnUiThread {
            webView.visibility = View.VISIBLE
            webView.requestFocus()
        }
    }
}
