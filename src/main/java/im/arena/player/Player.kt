/*
 * Plays a web-hosted video in a frame that stacks a WebView under a cropped thumbnail. configure
 * ties the WebView to a lifecycle owner, shows the thumbnail again and starts loading the page.
 * The WebViewClient hides the thumbnail whenever a page finishes. The observer passes the owner's
 * resume and pause on to the WebView. On destroy it detaches itself and destroys the WebView.
 */
package im.arena.player

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import im.arena.commons.gone
import im.arena.commons.load
import im.arena.commons.visible

/**
 * The embedded video: a WebView that loads the player page, with the thumbnail over it until the
 * page has loaded. The WebView pauses, resumes and is destroyed with the lifecycle owner.
 */
class Player @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Child 0, added first, so it draws beneath the thumbnail.
     */
    private val webView = WebView(context)
    /**
     * Child 1, drawn on top; it covers the WebView until a page finishes.
     */
    private val thumbnail = AppCompatImageView(context)
    /**
     * The owner the observer is registered with, or null; configure compares against it to decide
     * whether to move the observer.
     */
    private var lifecycleOwner: LifecycleOwner? = null
    private val observer = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            webView.onResume()
        }

        override fun onPause(owner: LifecycleOwner) {
            webView.onPause()
        }

        override fun onDestroy(owner: LifecycleOwner) {
            // Clearing the owner means a later configure, even with the same owner, registers the
            // observer again because the comparison no longer matches.
            owner.lifecycle.removeObserver(this)
            lifecycleOwner = null
            webView.destroy()
        }
    }

    init {
        @SuppressLint("SetJavaScriptEnabled")
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Runs for every finished page, so each load hides the thumbnail; configure shows
                // it again before the next load.
                thumbnail.gone()
            }
        }
        thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        // Children added later draw on top, so this order puts the thumbnail over the WebView.
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(thumbnail, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun configure(lifecycleOwner: LifecycleOwner?, url: String, thumbnail: String?) {
        // One observer per owner: a rebuild with the same owner adds none.
        if (lifecycleOwner != this.lifecycleOwner) {
            // The old owner stops driving the WebView before the new one starts; a null owner just
            // detaches.
            this.lifecycleOwner?.lifecycle?.removeObserver(observer)
            lifecycleOwner?.lifecycle?.addObserver(observer)
            this.lifecycleOwner = lifecycleOwner
        }
        // A null or empty thumbnail url leaves the image blank, yet the view still covers the
        // WebView until the page loads.
        this.thumbnail.load(thumbnail)
        this.thumbnail.visible()
        webView.loadUrl(url)
    }
}
