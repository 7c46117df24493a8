// Stand-in for the brand's web page: a Robolectric WebView shadow that finishes loading each page,
// keeps in order every script the app evaluates on it, and answers
// window.androidDevice.getAndroidMinVersion() with minVersion.
package tv.melnolia.android.box

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageShadow : ShadowWebView() {

    companion object {
        /**
         * Static, so shared by every WebView and test. TestBox clears it on each start.
         */
        val scripts = ArrayList<String>()
        var minVersion = "30855"
    }

    @Implementation
    override fun loadUrl(url: String) {
        // Fires onPageFinished inside every loadUrl, so the app's onPageLoaded runs at once.
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
        // Only the min version query is answered, with minVersion passed as it stands. Other
        // callbacks get nothing.
        if (script == "window.androidDevice.getAndroidMinVersion()") {
            callback?.onReceiveValue(minVersion)
        }
    }
}
