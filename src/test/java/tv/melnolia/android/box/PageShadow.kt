// Stand-in for the brand's web page: a Robolectric WebView shadow that keeps, in order, every script
// the app evaluates on the page, finishes loading each page, and answers window.androidDevice.getAndroidMinVersion() with minVersion.
package tv.melnolia.android.box

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@Implements(WebView::class)
class PageShadow : ShadowWebView() {

    companion object {
        val scripts = ArrayList<String>()
        var minVersion = "30855"

        /** Runs the main looper, with the player's threads, until a script starting with [prefix] arrives. */
        fun await(prefix: String): String {
            repeat(400) {
                scripts.lastOrNull { it.startsWith(prefix) }?.let { return it }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(5)
            }
            throw AssertionError("no script $prefix in $scripts")
        }
    }

    @Implementation
    override fun loadUrl(url: String) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
        if (script == "window.androidDevice.getAndroidMinVersion()") {
            callback?.onReceiveValue(minVersion)
        }
    }
}
