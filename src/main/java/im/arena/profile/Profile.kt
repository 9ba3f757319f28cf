/*
 * Shows a person's photo at a chosen opacity; the chained setters only store, and build applies
 * the alpha and then loads the photo.
 */
package im.arena.profile

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import im.arena.commons.load

/**
 * A person's photo.
 */
class Profile @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var photo: String? = null
    private var opacity = 1f

    fun photo(photo: String?) = apply {
        this.photo = photo
    }

    fun opacity(opacity: Float) = apply {
        this.opacity = opacity
    }

    fun build() {
        alpha = opacity
        // With a null or empty photo the image is cleared, because no placeholder is passed.
        load(photo)
    }
}
