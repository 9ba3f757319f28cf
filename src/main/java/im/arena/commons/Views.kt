/*
 * Small view helpers: they switch visibility for one view or for an array of views, and load a
 * remote picture with Glide into an image view.
 */
package im.arena.commons

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Hides the views of parent; each change of visibility already asks the parent for a new layout.
 */
@Suppress("UNUSED_PARAMETER")
fun goneViews(parent: ViewGroup, views: Array<View>) {
    views.forEach { it.gone() }
}

/**
 * Shows the views of parent; each change of visibility already asks the parent for a new layout.
 */
@Suppress("UNUSED_PARAMETER")
fun visibleViews(parent: ViewGroup, views: Array<View>) {
    views.forEach { it.visible() }
}

/**
 * Loads the image at url into this view; the placeholder shows while it loads, and alone when url
 * is null or empty.
 */
fun ImageView.load(url: String?, placeholder: Drawable? = null) {
    // The application context ties these requests to the application's lifetime instead of an
    // activity's.
    val requests = Glide.with(context.applicationContext)
    // Clearing cancels any earlier request for this view, so a late download can't replace the
    // placeholder.
    if (url.isNullOrEmpty()) {
        requests.clear(this)
        setImageDrawable(placeholder)
    } else {
        requests.load(url).placeholder(placeholder).into(this)
    }
}
