/*
 * Shows a card's match header as a horizontal row of children inflated from a layout. Callers
 * chain the setters, which only store values, and then call build. build reads every stored value,
 * sets each child's content and hides any child whose inputs are empty. It may run again after
 * more setter calls, and it redraws from all current values. A header built with no values shows
 * nothing and has a transparent background.
 */
package im.arena.header

import android.content.Context
import android.graphics.Color
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import im.arena.basiccard.R
import im.arena.commons.gone
import im.arena.commons.load
import im.arena.commons.visible
import java.util.Date
import java.util.Locale

/**
 * The card's header: icon, period, match time, creation time and background colour. The setters
 * only store; build() draws.
 */
class Header @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var iconUrl: String? = null
    private var periodName: String? = null
    /**
     * Used only when periodName is null or empty.
     */
    private var period: String? = null
    /**
     * The time label shows only when time or matchTime is set; timeSec alone does not show it.
     */
    private var time: Int? = null
    private var timeSec: Int? = null
    private var matchTime: Int? = null
    /**
     * Epoch milliseconds; 0 means unset and hides the creation-time label.
     */
    private var createdAt: Long = 0
    /**
     * A java.util.Formatter pattern; null or empty falls back to PERIOD_TIME_FORMAT.
     */
    private var periodTimeFormat: String? = null
    /**
     * Null, empty or "transparent" in any letter case gives a transparent background; any other
     * text is parsed as a colour.
     */
    private var color: String? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Inflating into this view adds the layout's children, which build later finds by id.
        inflate(context, R.layout.header, this)
    }

    fun iconUrl(iconUrl: String?) = apply {
        this.iconUrl = iconUrl
    }

    fun periodName(periodName: String?) = apply {
        this.periodName = periodName
    }

    fun period(period: String?) = apply {
        this.period = period
    }

    fun time(time: Int?) = apply {
        this.time = time
    }

    fun timeSec(timeSec: Int?) = apply {
        this.timeSec = timeSec
    }

    fun matchTime(matchTime: Int?) = apply {
        this.matchTime = matchTime
    }

    fun createdAt(createdAt: Long) = apply {
        this.createdAt = createdAt
    }

    fun periodTimeFormat(periodTimeFormat: String?) = apply {
        this.periodTimeFormat = periodTimeFormat
    }

    fun color(color: String?) = apply {
        this.color = color
    }

    fun build() {
        findViewById<AppCompatImageView>(R.id.header_image_view_icon).let {
            if (iconUrl.isNullOrEmpty()) {
                it.gone()
            } else {
                it.load(iconUrl)
                it.visible()
            }
        }
        findViewById<AppCompatTextView>(R.id.header_text_view_period).let {
            // periodName wins when it has text; with periodName null and period "HT" the label
            // reads "HT", and with both empty it hides.
            val label = if (periodName.isNullOrEmpty()) period else periodName
            if (label.isNullOrEmpty()) {
                it.gone()
            } else {
                it.text = label
                it.visible()
            }
        }
        findViewById<AppCompatTextView>(R.id.header_text_view_time).let {
            // Unset values are passed as 0 so every slot has an argument, and Locale.ENGLISH fixes
            // the digits whatever the device locale. With the default format, time 67 gives 67';
            // "%1$02d:%2$02d" with time 5 and timeSec 7 gives 05:07.
            if (time == null && matchTime == null) {
                it.gone()
            } else {
                // The format's slots are time, timeSec and matchTime, in that order.
                it.text = String.format(
                    Locale.ENGLISH,
                    periodTimeFormat.takeUnless { it.isNullOrEmpty() } ?: PERIOD_TIME_FORMAT,
                    time ?: 0,
                    timeSec ?: 0,
                    matchTime ?: 0
                )
                it.visible()
            }
        }
        findViewById<AppCompatTextView>(R.id.header_text_view_created_at).let {
            // A non-zero value shows as a time of day, in the device's 12- or 24-hour setting.
            if (createdAt == 0L) {
                it.gone()
            } else {
                it.text = DateFormat.getTimeFormat(context).format(Date(createdAt))
                it.visible()
            }
        }
        // Color.parseColor accepts #RRGGBB, #AARRGGBB and a few colour names and throws
        // IllegalArgumentException for other text; "#00CC99" gives that colour, fully opaque.
        setBackgroundColor(
            if (color.isNullOrEmpty() || color.equals(TRANSPARENT, ignoreCase = true)) {
                Color.TRANSPARENT
            } else {
                Color.parseColor(color)
            }
        )
    }

    companion object {
        /**
         * Positional slot 1 followed by an apostrophe, so 67 prints as 67'.
         */
        private const val PERIOD_TIME_FORMAT = "%1\$d'"
        private const val TRANSPARENT = "transparent"
    }
}
