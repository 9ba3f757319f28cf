/*
 * Renders one feed card from data stored through chained setters: a header, a post or media body,
 * an embedded video or an image, player, club or substitution rows, a provider row, the sender and
 * reaction counters. Setters only store values in private fields, except the header setters, which
 * forward at once to the Header child. build() normalizes the provider name once and then runs the
 * fill steps in a fixed order, and each step decides, from the stored fields, which of its child
 * views are shown. Nothing changes on screen until build() is called. The fields are saved to a
 * Bundle and read back on restore, and restoring calls build() again. Taps on the reaction
 * counters are handled here first and then passed to the listener set with click().
 */
package im.arena.basiccard

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.icu.text.CompactDecimalFormat
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.annotation.Keep
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import im.arena.commons.Provider
import im.arena.commons.RegexManager
import im.arena.commons.gone
import im.arena.commons.goneViews
import im.arena.commons.load
import im.arena.commons.visible
import im.arena.commons.visibleViews
import im.arena.header.Header
import im.arena.player.Player
import im.arena.profile.Profile
import java.util.Locale
import org.sufficientlysecure.htmltextview.HtmlFormatter
import org.sufficientlysecure.htmltextview.HtmlFormatterBuilder

@Keep
public class BasicCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {
    /**
     * Raw card data kept until build() reads it. A null field means the value is absent. Most
     * checks in build() also treat an empty string as absent, but fillSender() checks senderPhoto
     * only against null.
     */
    private var playerPhoto: String? = null
    private var playerTeamImage: String? = null
    private var playerTeamName: String? = null
    private var playerName: String? = null
    private var playerType: String? = null
    private var playerNameIn: String? = null
    private var playerPhotoIn: String? = null
    private var playerTypeIn: String? = null
    private var playerNameOut: String? = null
    private var playerPhotoOut: String? = null
    private var playerTypeOut: String? = null
    private var clubName: String? = null
    private var clubPhoto: String? = null
    private var summaryTitle: String? = null
    private var title: String? = null
    private var messageText: String? = null
    private var mediaTitle: String? = null
    private var mediaDescription: String? = null
    private var mediaAuthorUrl: String? = null
    private var mediaAuthorName: String? = null
    private var mediaUrl: String? = null
    private var mediaThumbnailUrl: String? = null
    private var mediaType: String? = null
    private var videoUrl: String? = null
    private var senderName: String? = null
    private var senderPhoto: String? = null
    private var providerUrl: String? = null
    private var providerName: String? = null
    private var reactionType: String? = null
    /**
     * Reaction counters. They are 0 until set, and the setters turn a null count into 0, so
     * build() always formats a plain Int.
     */
    private var thumbsUp = 0
    private var thumbsDown = 0
    private var claps = 0
    /**
     * Whether the viewer has already voted. The flags choose the tint of the thumb icons and turn
     * off their clickability in fillReactions(). onClick() never changes them.
     */
    private var thumbsUpVoted = false
    private var thumbsDownVoted = false
    /**
     * Card mode. SUMMARY hides the header and the reactions and shows the summary title. PINNED
     * shows the pinned label. Any other value renders the normal card.
     */
    private var basicCardState: BasicCardState = BasicCardState.NORMAL
    /**
     * Background colour string, parsed in builderBackgroundColor() on each build(). colorCard()
     * also forwards it to the Header at once.
     */
    private var colorCard: String? = null
    /**
     * Outside listener that receives every click reaching onClick(), after the internal handling.
     * It can be set only through click().
     */
    private var clickListener: View.OnClickListener? = null

    /**
     * Placeholder shown while a media image loads. Its intrinsic width and height are also used as
     * the size query for resized images in recoverImage().
     */
    private val drawableContentThumbnail: Drawable? = AppCompatResources.getDrawable(
        context,
        R.drawable.basic_card_vector_placeholder_content
    )
    /**
     * Social-post placeholder. It is used the same way as the content placeholder, but only for
     * the four providers that have a social icon.
     */
    private val drawableSocialThumbnail: Drawable? = AppCompatResources.getDrawable(
        context,
        R.drawable.basic_card_vector_placeholder_social
    )

    /**
     * Passed to Player.configure() when a video is embedded. It is not saved with the instance
     * state, so it has to be set again on a recreated view.
     */
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * Inflates the card layout into this view, so the children below exist before any setter runs
     * its findViewById() calls. A setter called before this block would find no children.
     */
    init {
        inflate(context, R.layout.basic_card, this)
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        // Full width with content height. A parent that adds the view with its own LayoutParams
        // replaces these.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // This view is registered as the listener for all three counters, so onClick() can disable
        // the thumb buttons before the outside listener hears about the tap.
        findViewById<AppCompatTextView>(R.id.basic_card_text_view_thumbs_up).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.basic_card_text_view_thumbs_down).setOnClickListener(
            this
        )
        findViewById<AppCompatTextView>(R.id.basic_card_text_view_claps).setOnClickListener(this)
    }

    /**
     * Nests the superclass state under INSTANCE_STATE_KEY and writes every data field under its
     * own key. The enum is stored as an int ordinal. Values sent straight to the Header by the
     * header setters have no field here and are not in this Bundle, and neither are lifecycleOwner
     * or clickListener. The platform saves state only for views that have an id.
     */
    override fun onSaveInstanceState(): Bundle = Bundle().apply {
        putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
        putString(INSTANCE_STATE_CLUB_NAME, clubName)
        putString(INSTANCE_STATE_CLUB_PHOTO, clubPhoto)
        putString(INSTANCE_STATE_PLAYER_NAME, playerName)
        putString(INSTANCE_STATE_PLAYER_PHOTO, playerPhoto)
        putString(INSTANCE_STATE_PLAYER_TEAM_IMAGE, playerTeamImage)
        putString(INSTANCE_STATE_PLAYER_TEAM_NAME, playerTeamName)
        putString(INSTANCE_STATE_PLAYER_TYPE, playerType)
        putString(INSTANCE_STATE_PLAYER_NAME_IN, playerNameIn)
        putString(INSTANCE_STATE_PLAYER_PHOTO_IN, playerPhotoIn)
        putString(INSTANCE_STATE_PLAYER_TYPE_IN, playerTypeIn)
        putString(INSTANCE_STATE_PLAYER_NAME_OUT, playerNameOut)
        putString(INSTANCE_STATE_PLAYER_PHOTO_OUT, playerPhotoOut)
        putString(INSTANCE_STATE_PLAYER_TYPE_OUT, playerTypeOut)
        putString(INSTANCE_STATE_SUMMARY_TITLE, summaryTitle)
        putString(INSTANCE_STATE_TITLE, title)
        putString(INSTANCE_STATE_MESSAGE_TEXT, messageText)
        putString(INSTANCE_STATE_MEDIA_TITLE, mediaTitle)
        putString(INSTANCE_STATE_MEDIA_DESCRIPTION, mediaDescription)
        putString(INSTANCE_STATE_MEDIA_URL, mediaUrl)
        putString(INSTANCE_STATE_MEDIA_AUTHOR_URL, mediaAuthorUrl)
        putString(INSTANCE_STATE_MEDIA_AUTHOR_NAME, mediaAuthorName)
        putString(INSTANCE_STATE_MEDIA_THUMBNAIL_URL, mediaThumbnailUrl)
        putString(INSTANCE_STATE_MEDIA_TYPE, mediaType)
        putString(INSTANCE_STATE_VIDEO_URL, videoUrl)
        putString(INSTANCE_STATE_SENDER_NAME, senderName)
        putString(INSTANCE_STATE_SENDER_PHOTO, senderPhoto)
        putString(INSTANCE_STATE_PROVIDER_NAME, providerName)
        putString(INSTANCE_STATE_PROVIDER_URL, providerUrl)
        putString(INSTANCE_STATE_REACTION_TYPE, reactionType)
        putString(INSTANCE_STATE_COLOR_CARD, colorCard)
        putInt(INSTANCE_STATE_THUMBS_UP, thumbsUp)
        putInt(INSTANCE_STATE_THUMBS_DOWN, thumbsDown)
        putInt(INSTANCE_STATE_CLAPS, claps)
        putInt(INSTANCE_STATE_STATE, basicCardState.ordinal)
        putBoolean(INSTANCE_STATE_THUMBS_UP_VOTED, thumbsUpVoted)
        putBoolean(INSTANCE_STATE_THUMBS_DOWN_VOTED, thumbsDownVoted)
    }

    /**
     * Keys missing from the Bundle give null strings, 0 counts and false flags. If state is not a
     * Bundle, the fields keep their current values and only build() runs.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            clubName = state.getString(INSTANCE_STATE_CLUB_NAME)
            clubPhoto = state.getString(INSTANCE_STATE_CLUB_PHOTO)
            playerName = state.getString(INSTANCE_STATE_PLAYER_NAME)
            playerPhoto = state.getString(INSTANCE_STATE_PLAYER_PHOTO)
            playerType = state.getString(INSTANCE_STATE_PLAYER_TYPE)
            playerTeamImage = state.getString(INSTANCE_STATE_PLAYER_TEAM_IMAGE)
            playerTeamName = state.getString(INSTANCE_STATE_PLAYER_TEAM_NAME)
            playerNameIn = state.getString(INSTANCE_STATE_PLAYER_NAME_IN)
            playerPhotoIn = state.getString(INSTANCE_STATE_PLAYER_PHOTO_IN)
            playerTypeIn = state.getString(INSTANCE_STATE_PLAYER_TYPE_IN)
            playerNameOut = state.getString(INSTANCE_STATE_PLAYER_NAME_OUT)
            playerPhotoOut = state.getString(INSTANCE_STATE_PLAYER_PHOTO_OUT)
            playerTypeOut = state.getString(INSTANCE_STATE_PLAYER_TYPE_OUT)
            summaryTitle = state.getString(INSTANCE_STATE_SUMMARY_TITLE)
            title = state.getString(INSTANCE_STATE_TITLE)
            messageText = state.getString(INSTANCE_STATE_MESSAGE_TEXT)
            mediaAuthorName = state.getString(INSTANCE_STATE_MEDIA_AUTHOR_NAME)
            mediaAuthorUrl = state.getString(INSTANCE_STATE_MEDIA_AUTHOR_URL)
            mediaTitle = state.getString(INSTANCE_STATE_MEDIA_TITLE)
            mediaDescription = state.getString(INSTANCE_STATE_MEDIA_DESCRIPTION)
            mediaUrl = state.getString(INSTANCE_STATE_MEDIA_URL)
            mediaThumbnailUrl = state.getString(INSTANCE_STATE_MEDIA_THUMBNAIL_URL)
            mediaType = state.getString(INSTANCE_STATE_MEDIA_TYPE)
            videoUrl = state.getString(INSTANCE_STATE_VIDEO_URL)
            senderName = state.getString(INSTANCE_STATE_SENDER_NAME)
            senderPhoto = state.getString(INSTANCE_STATE_SENDER_PHOTO)
            providerName = state.getString(INSTANCE_STATE_PROVIDER_NAME)
            providerUrl = state.getString(INSTANCE_STATE_PROVIDER_URL)
            reactionType = state.getString(INSTANCE_STATE_REACTION_TYPE)
            colorCard = state.getString(INSTANCE_STATE_COLOR_CARD)
            thumbsUp = state.getInt(INSTANCE_STATE_THUMBS_UP)
            thumbsDown = state.getInt(INSTANCE_STATE_THUMBS_DOWN)
            claps = state.getInt(INSTANCE_STATE_CLAPS)
            // The enum is stored as its ordinal, so BasicCardState must keep the same order
            // between saving and restoring. When the key is absent, NORMAL is used. Any stored
            // int outside values() throws ArrayIndexOutOfBoundsException.
            basicCardState =
                BasicCardState.values()[state.getInt(INSTANCE_STATE_STATE, BasicCardState.NORMAL.ordinal)]
            thumbsUpVoted = state.getBoolean(INSTANCE_STATE_THUMBS_UP_VOTED)
            thumbsDownVoted = state.getBoolean(INSTANCE_STATE_THUMBS_DOWN_VOTED)
            // The superclass gets back its own nested Parcelable. The View base class rejects a
            // state object that is not its saved-state type, so passing the Bundle itself would
            // throw.
            super.onRestoreInstanceState(state.getParcelable(INSTANCE_STATE_KEY))
        }
        // Redraws every section from the restored fields, including a rebuild of the Header unless
        // the state is SUMMARY.
        build()
    }

    /**
     * A tap on thumbs up or thumbs down makes that counter non-clickable at once, so a second tap
     * cannot be forwarded before the next build(). Claps stay clickable. The counts, tint and
     * voted flags change only when the setters and build() run again. A later build() resets
     * clickability from the voted flags.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.basic_card_text_view_thumbs_up -> {
                findViewById<AppCompatTextView>(
                    R.id.basic_card_text_view_thumbs_up
                ).isClickable = false
            }
            R.id.basic_card_text_view_thumbs_down -> {
                findViewById<AppCompatTextView>(
                    R.id.basic_card_text_view_thumbs_down
                ).isClickable = false
            }
            else -> {
                // do nothing
            }
        }
        // Every click is forwarded, including a null view. The outside listener tells the counters
        // apart by view id.
        clickListener?.onClick(view)
    }

    /**
     * The header setters act on the Header child right away and store nothing here. They appear
     * only once build() calls the Header's own build(), and a SUMMARY card hides the Header.
     */
    fun iconUrl(iconUrl: String?) = apply {
        findViewById<Header>(R.id.basic_card_header).iconUrl(iconUrl)
    }

    fun periodName(periodName: String?) = apply {
        findViewById<Header>(R.id.basic_card_header).periodName(periodName)
    }

    fun period(period: String?) = apply {
        findViewById<Header>(R.id.basic_card_header).period(period)
    }

    fun time(time: Int?) = apply {
        findViewById<Header>(R.id.basic_card_header).time(time)
    }

    fun timeSec(timeSec: Int?) = apply {
        findViewById<Header>(R.id.basic_card_header).timeSec(timeSec)
    }

    fun matchTime(matchTime: Int?) = apply {
        findViewById<Header>(R.id.basic_card_header).matchTime(matchTime)
    }

    /**
     * Takes a non-null Long, unlike the other header setters, which accept null.
     */
    fun createdAt(createdAt: Long) = apply {
        findViewById<Header>(R.id.basic_card_header).createdAt(createdAt)
    }

    fun periodTimeFormat(periodTimeFormat: String?) = apply {
        findViewById<Header>(R.id.basic_card_header).periodTimeFormat(periodTimeFormat)
    }

    /**
     * Like the setters below, this stores the value and returns this for chaining. The value takes
     * effect on the next build().
     */
    fun clubName(clubName: String?) = apply {
        this.clubName = clubName
    }

    fun clubPhoto(clubPhoto: String?) = apply {
        this.clubPhoto = clubPhoto
    }

    fun playerNameIn(playerNameIn: String?) = apply {
        this.playerNameIn = playerNameIn
    }

    fun playerPhotoIn(playerPhotoIn: String?) = apply {
        this.playerPhotoIn = playerPhotoIn
    }

    fun playerTypeIn(playerTypeIn: String?) = apply {
        this.playerTypeIn = playerTypeIn
    }

    fun playerNameOut(playerNameOut: String?) = apply {
        this.playerNameOut = playerNameOut
    }

    fun playerPhotoOut(playerPhotoOut: String?) = apply {
        this.playerPhotoOut = playerPhotoOut
    }

    fun playerTypeOut(playerTypeOut: String?) = apply {
        this.playerTypeOut = playerTypeOut
    }

    fun playerName(playerName: String?) = apply {
        this.playerName = playerName
    }

    fun playerPhoto(playerPhoto: String?) = apply {
        this.playerPhoto = playerPhoto
    }

    fun playerTeamImage(playerTeamImage: String?) = apply {
        this.playerTeamImage = playerTeamImage
    }

    fun playerTeamName(playerTeamName: String?) = apply {
        this.playerTeamName = playerTeamName
    }

    fun playerType(playerType: String?) = apply {
        this.playerType = playerType
    }

    fun summaryTitle(summaryTitle: String?) = apply {
        this.summaryTitle = summaryTitle
    }

    fun title(title: String?) = apply {
        this.title = title
    }

    fun messageText(messageText: String?) = apply {
        this.messageText = messageText
    }

    fun mediaTitle(mediaTitle: String?) = apply {
        this.mediaTitle = mediaTitle
    }

    fun mediaDescription(mediaDescription: String?) = apply {
        this.mediaDescription = mediaDescription
    }

    fun mediaThumbnailUrl(mediaThumbnailUrl: String?) = apply {
        this.mediaThumbnailUrl = mediaThumbnailUrl
    }

    fun mediaAuthorUrl(mediaAuthorUrl: String?) = apply {
        this.mediaAuthorUrl = mediaAuthorUrl
    }

    fun mediaAuthorName(mediaAuthorName: String?) = apply {
        this.mediaAuthorName = mediaAuthorName
    }

    fun mediaUrl(mediaUrl: String?) = apply {
        this.mediaUrl = mediaUrl
    }

    fun mediaType(mediaType: String?) = apply {
        this.mediaType = mediaType
    }

    fun videoUrl(videoUrl: String?) = apply {
        this.videoUrl = videoUrl
    }

    fun senderName(senderName: String?) = apply {
        this.senderName = senderName
    }

    fun senderPhoto(senderPhoto: String?) = apply {
        this.senderPhoto = senderPhoto
    }

    /**
     * Changes which sections build() shows. With SUMMARY the Header is hidden without being
     * rebuilt.
     */
    fun state(basicCardState: BasicCardState) = apply {
        this.basicCardState = basicCardState
    }

    fun providerName(providerName: String?) = apply {
        this.providerName = providerName
    }

    fun providerUrl(providerUrl: String?) = apply {
        this.providerUrl = providerUrl
    }

    fun reactionType(reactionType: String?) = apply {
        this.reactionType = reactionType
    }

    /**
     * A null count becomes 0, so a missing count shows as "0" on the card.
     */
    fun thumbsUp(thumbsUp: Int?) = apply {
        this.thumbsUp = thumbsUp ?: 0
    }

    fun thumbsDown(thumbsDown: Int?) = apply {
        this.thumbsDown = thumbsDown ?: 0
    }

    fun thumbsUpVoted(thumbsUpVoted: Boolean) = apply {
        this.thumbsUpVoted = thumbsUpVoted
    }

    fun thumbsDownVoted(thumbsDownVoted: Boolean) = apply {
        this.thumbsDownVoted = thumbsDownVoted
    }

    fun claps(claps: Int?) = apply {
        this.claps = claps ?: 0
    }

    /**
     * Tints the Header immediately but changes the card background only on the next build().
     */
    fun colorCard(colorCard: String?) = apply {
        findViewById<Header>(R.id.basic_card_header).color(colorCard)
        this.colorCard = colorCard
    }

    fun lifecycleOwner(lifecycleOwner: LifecycleOwner?) = apply {
        this.lifecycleOwner = lifecycleOwner
    }

    /**
     * The listener can only be replaced, not cleared, because the parameter is non-null.
     */
    fun click(clickListener: View.OnClickListener) = apply {
        this.clickListener = clickListener
    }

    /**
     * Null, empty or "transparent" in any letter case gives white. Anything else goes to
     * Color.parseColor(), which accepts forms such as "#RRGGBB" and named colours and throws
     * IllegalArgumentException for other strings. For example, "Transparent" gives white and
     * "#FF0000" gives red. Lowercasing uses the default locale.
     */
    private fun builderBackgroundColor(colorCard: String?): Int = when {
        colorCard.isNullOrEmpty() || colorCard?.toLowerCase() == TRANSPARENT -> ContextCompat.getColor(
            context,
            android.R.color.white
        )
        else -> Color.parseColor(colorCard)
    }

    /**
     * Call after the setters. In every branch, each fill step sets the visibility of each view it
     * handles, so build() can run again after setters change without leaving views from an earlier
     * build showing. The provider is normalized once here and shared by the steps that depend on
     * it.
     */
    fun build() {
        setBackgroundColor(builderBackgroundColor(colorCard))
        val provider = Provider.normalize(providerName)
        // A summary card has no header, so the Header is hidden and its own build() is skipped.
        if (basicCardState == BasicCardState.SUMMARY) {
            findViewById<Header>(R.id.basic_card_header).gone()
        } else {
            findViewById<Header>(R.id.basic_card_header).apply {
                build()
                visible()
            }
        }
        // Summary title first. The remaining steps still run for a summary card, so its body
        // sections follow the same rules as on a normal card.
        fillSummary(basicCardState = basicCardState, summaryTitle = summaryTitle)
        // The post title and description apply only when no player field is set. fillContent()
        // covers the case where a player is set.
        fillPostTitleAndDescription(
            title = title,
            messageText = messageText,
            playerPhoto = playerPhoto,
            playerName = playerName,
            playerType = playerType,
            playerTeam = playerTeamImage
        )
        // The media area is one of four things: an embedded player, a social thumbnail, a content
        // image, or an article thumbnail with a read-more link. It can also be hidden entirely.
        fillImageAndVideo(
            provider = provider,
            messageText = messageText,
            videoUrl = videoUrl,
            mediaUrl = mediaUrl,
            mediaType = mediaType,
            thumbnailUrl = mediaThumbnailUrl,
            drawableContentThumbnail = drawableContentThumbnail,
            drawableSocialThumbnail = drawableSocialThumbnail
        )
        // Club row or social icon in the action area. A club takes precedence.
        fillProfile(
            clubName = clubName,
            clubPhoto = clubPhoto,
            mediaUrl = mediaUrl,
            provider = provider
        )
        // The function also reads the substitution and club fields directly, so its result depends
        // on more than these arguments.
        fillPlayer(
            playerPhoto = playerPhoto,
            playerTeam = playerTeamImage,
            playerTeamName = playerTeamName,
            playerName = playerName,
            playerType = playerType,
            mediaType = mediaType,
            authorUrl = mediaAuthorUrl,
            authorName = mediaAuthorName,
            providerName = providerName,
            provider = provider
        )
        // playerTeamImage is passed both as playerTeam and as playerTeamImage, so the team icons
        // of both players and the shared team icon all show the same image.
        fillSubstitution(
            playerTeam = playerTeamImage,
            playerPhotoIn = playerPhotoIn,
            playerNameIn = playerNameIn,
            playerTypeIn = playerTypeIn,
            playerPhotoOut = playerPhotoOut,
            playerNameOut = playerNameOut,
            playerTypeOut = playerTypeOut,
            playerTeamImage = playerTeamImage,
            playerTeamName = playerTeamName
        )
        // The provider row appears only for articles from an unknown provider that have no player
        // or club data.
        fillProvider(
            mediaType = mediaType,
            providerUrl = providerUrl,
            providerName = providerName,
            provider = provider
        )
        // Content title and description. They use mediaTitle and mediaDescription unless a player
        // is set, in which case messageText is used.
        fillContent(
            title = title,
            mediaTitle = mediaTitle,
            mediaDescription = mediaDescription,
            messageText = messageText,
            playerPhoto = playerPhoto,
            playerTeam = playerTeamImage,
            playerName = playerName,
            playerType = playerType,
            provider = provider
        )
        // The pinned label comes first, then the sender avatar and name.
        fillSender(
            basicCardState = basicCardState,
            senderPhoto = senderPhoto,
            senderName = senderName
        )
        // Reactions run last and read the voted flags from fields rather than from these
        // arguments.
        fillReactions(
            basicCardState = basicCardState,
            reactionType = reactionType,
            thumbsUp = thumbsUp,
            thumbsDown = thumbsDown,
            claps = claps
        )
    }

    /**
     * Hides all three counters first, then shows the ones that match the normalized reaction type.
     * Summary cards and unrecognized types end with all three hidden. Counts are formatted in
     * short compact English: 999 shows as "999" and 1500 as "1.5K".
     */
    private fun fillReactions(
        basicCardState: BasicCardState,
        reactionType: String?,
        thumbsUp: Int,
        thumbsDown: Int,
        claps: Int
    ) {
        goneViews(
            this,
            arrayOf(
                findViewById<AppCompatTextView>(R.id.basic_card_text_view_thumbs_up),
                findViewById<AppCompatTextView>(R.id.basic_card_text_view_thumbs_down),
                findViewById<AppCompatTextView>(R.id.basic_card_text_view_claps)
            )
        )
        // Normalized once so that each branch below compares against the enum, not the raw string.
        val basicCardReactionsType = BasicCardReactionsType.normalize(reactionType)
        if (basicCardState == BasicCardState.SUMMARY) {
            goneViews(
                this,
                arrayOf(
                    findViewById(R.id.basic_card_text_view_thumbs_up),
                    findViewById(R.id.basic_card_text_view_thumbs_down),
                    findViewById(R.id.basic_card_text_view_claps)
                )
            )
        } else {
            // Claps mode shows only the claps counter. Its look depends on the count, not on
            // whether the viewer clapped.
            if (basicCardReactionsType == BasicCardReactionsType.CLAPS) {
                goneViews(
                    this,
                    arrayOf(
                        findViewById<AppCompatTextView>(R.id.basic_card_text_view_thumbs_up),
                        findViewById<AppCompatTextView>(R.id.basic_card_text_view_thumbs_down)
                    )
                )
                val clapsTextView =
                    findViewById<AppCompatTextView>(R.id.basic_card_text_view_claps)
                // A count of 1 or more shows the active clap icon with the dark text colour. A
                // count of 0 or below shows the inactive icon in gray.
                if (claps >= 1) {
                    clapsTextView.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(
                            clapsTextView.context,
                            R.drawable.basic_card_layer_list_clap_active
                        ), null, null, null
                    )
                    clapsTextView.setTextColor(
                        ContextCompat.getColor(
                            clapsTextView.context,
                            R.color.basic_card_jacarta
                        )
                    )
                } else {
                    clapsTextView.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(
                            clapsTextView.context,
                            R.drawable.basic_card_layer_list_clap_inactive
                        ), null, null, null
                    )
                    clapsTextView.setTextColor(
                        ContextCompat.getColor(
                            clapsTextView.context,
                            R.color.basic_card_gray
                        )
                    )
                }
                clapsTextView.text =
                    CompactDecimalFormat.getInstance(
                        Locale.ENGLISH,
                        CompactDecimalFormat.CompactStyle.SHORT
                    ).format(claps)
                clapsTextView.visible()
            } else if (basicCardReactionsType == BasicCardReactionsType.THUMBS_UP) {
                goneViews(
                    this,
                    arrayOf(
                        findViewById<AppCompatTextView>(R.id.basic_card_text_view_thumbs_down),
                        findViewById<AppCompatTextView>(R.id.basic_card_text_view_claps)
                    )
                )
                val thumbsUpTextView =
                    findViewById<AppCompatTextView>(R.id.basic_card_text_view_thumbs_up)

                val thumbsUpDrawable = ContextCompat.getDrawable(
                    thumbsUpTextView.context,
                    R.drawable.basic_card_selector_vector_thumbs_up
                )

                // SRC_ATOP tints the icon with a single colour. The colour comes from the
                // thumbsUpVoted field.
                thumbsUpDrawable?.setColorFilter(
                    ContextCompat.getColor(
                        thumbsUpTextView.context, if (thumbsUpVoted) R.color.basic_card_caribbean_green
                        else R.color.basic_card_gull_gray
                    ), PorterDuff.Mode.SRC_ATOP
                )

                thumbsUpTextView.setCompoundDrawablesWithIntrinsicBounds(
                    thumbsUpDrawable, null, null, null
                )

                // A voted button stays disabled after a rebuild. An unvoted one becomes clickable
                // again, which undoes the disable done in onClick().
                thumbsUpTextView.isClickable = !thumbsUpVoted

                thumbsUpTextView.text = CompactDecimalFormat.getInstance(
                    Locale.ENGLISH,
                    CompactDecimalFormat.CompactStyle.SHORT
                ).format(thumbsUp)
                thumbsUpTextView.visible()
            } else if (basicCardReactionsType == BasicCardReactionsType.THUMBS_UP_DOWN) {
                // Either vote locks both buttons. For example, thumbsUpVoted true with
                // thumbsDownVoted false gives thumbsUpDownClickable false for both. Only when
                // neither flag is set are both buttons clickable.
                val thumbsUpDownClickable = !thumbsUpVoted && !thumbsDownVoted
                findViewById<AppCompatTextView>(R.id.basic_card_text_view_claps).gone()
                val thumbsUpTextView =
                    findViewById<AppCompatTextView>(R.id.basic_card_text_view_thumbs_up)

                val thumbsUpDrawable = ContextCompat.getDrawable(
                    thumbsUpTextView.context,
                    R.drawable.basic_card_selector_vector_thumbs_up
                )

                thumbsUpDrawable?.setColorFilter(
                    ContextCompat.getColor(
                        thumbsUpTextView.context, if (thumbsUpVoted) R.color.basic_card_caribbean_green
                        else R.color.basic_card_gull_gray
                    ), PorterDuff.Mode.SRC_ATOP
                )

                thumbsUpTextView.setCompoundDrawablesWithIntrinsicBounds(
                    thumbsUpDrawable, null, null, null
                )

                thumbsUpTextView.isClickable = thumbsUpDownClickable

                thumbsUpTextView.text = CompactDecimalFormat.getInstance(
                    Locale.ENGLISH,
                    CompactDecimalFormat.CompactStyle.SHORT
                ).format(thumbsUp)
                thumbsUpTextView.visible()
                val thumbsDownTextView =
                    findViewById<AppCompatTextView>(R.id.basic_card_text_view_thumbs_down)

                val thumbsDownDrawable = ContextCompat.getDrawable(
                    thumbsDownTextView.context,
                    R.drawable.basic_card_selector_vector_thumbs_down
                )

                // A down vote turns the thumbs-down icon red, and the thumbs-up icon stays gray
                // unless it was voted too.
                thumbsDownDrawable?.setColorFilter(
                    ContextCompat.getColor(
                        thumbsDownTextView.context, if (thumbsDownVoted) R.color.basic_card_red
                        else R.color.basic_card_gull_gray
                    ), PorterDuff.Mode.SRC_ATOP
                )

                thumbsDownTextView.setCompoundDrawablesWithIntrinsicBounds(
                    thumbsDownDrawable, null, null, null
                )

                thumbsDownTextView.isClickable = thumbsUpDownClickable

                thumbsDownTextView.text = CompactDecimalFormat.getInstance(
                    Locale.ENGLISH,
                    CompactDecimalFormat.CompactStyle.SHORT
                ).format(
                    thumbsDown
                )
                thumbsDownTextView.visible()
            } else {
                // Any other reaction type, including one that normalizes to no known value, shows
                // no counters.
                goneViews(
                    this,
                    arrayOf(
                        findViewById<AppCompatTextView>(
                            R.id.basic_card_text_view_thumbs_up
                        ),
                        findViewById<AppCompatTextView>(
                            R.id.basic_card_text_view_thumbs_down
                        ),
                        findViewById<AppCompatTextView>(
                            R.id.basic_card_text_view_claps
                        )
                    )
                )
            }
        }
    }

    /**
     * Delegates to fillAction(), which decides between the club row and the social icon.
     */
    private fun fillProfile(
        clubName: String?,
        clubPhoto: String?,
        mediaUrl: String?,
        provider: Provider
    ) {
        fillAction(clubName = clubName, clubPhoto = clubPhoto, mediaUrl = mediaUrl, provider = provider)
    }

    /**
     * Used only for cards without player data. The post title needs a non-empty title and no
     * player field. The description is messageText with its img and iframe tags removed, rendered
     * from HTML.
     */
    private fun fillPostTitleAndDescription(
        title: String?,
        messageText: String?,
        playerPhoto: String?,
        playerName: String?,
        playerType: String?,
        playerTeam: String?
    ) {
        val basicCardPostTitleTextview =
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_post_title)
        // Any one non-empty player field hides the post title, even when a title is set.
        if (title.isNullOrEmpty() || hasPlayer(
                playerPhoto = playerPhoto,
                playerName = playerName,
                playerType = playerType,
                playerTeam = playerTeam
            )
        ) {
            basicCardPostTitleTextview.gone()
        } else {
            basicCardPostTitleTextview.text = title
            basicCardPostTitleTextview.visible()
        }
        val descriptionFormatted = if (!hasPlayer(
                playerPhoto = playerPhoto,
                playerName = playerName,
                playerType = playerType,
                playerTeam = playerTeam
            ) && messageText != null
        ) {
            // Removes inline images and embeds, because the media area shows those separately. For
            // example, "<p>Hi</p><img src='a.jpg'>" becomes "<p>Hi</p>", and a message made only
            // of an img tag becomes "", which hides the description below.
            messageText.replace("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>".toRegex(), "")
                .replace("<iframe[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>".toRegex(), "")
        } else {
            null
        }
        val basicCardPostDescriptionTextview =
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_post_description)
        if (descriptionFormatted.isNullOrEmpty()) {
            basicCardPostDescriptionTextview.gone()
        } else {
            // HtmlFormatter turns the remaining markup into styled text for the TextView.
            basicCardPostDescriptionTextview.text =
                HtmlFormatter.formatHtml(HtmlFormatterBuilder().setHtml(descriptionFormatted))
            basicCardPostDescriptionTextview.visible()
        }
    }

    /**
     * The embed check comes first. A video or iframe source wins over any image. Otherwise a
     * social provider uses the social thumbnail view, an unknown-provider article uses the
     * thumbnail with a read-more link, and all other cases use the large media image. Each branch
     * hides the media views it does not use.
     */
    private fun fillImageAndVideo(
        provider: Provider,
        messageText: String?,
        videoUrl: String?,
        mediaUrl: String?,
        mediaType: String?,
        thumbnailUrl: String?,
        drawableContentThumbnail: Drawable?,
        drawableSocialThumbnail: Drawable?
    ) {
        // verify provider not unknown
        val iconSocialMedia = recoverIconSocialMedia(provider)
        // True only for the four providers that recoverIconSocialMedia() maps to an icon. Any
        // other provider takes the content path.
        val hasIconSocialMedia = provider != Provider.UNKNOWN && iconSocialMedia != null

        // recover embed player
        val sourceIframe = RegexManager.extractItem(
            "<iframe[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
            messageText,
            1
        )

        // recover image
        val recoverImage = if (hasIconSocialMedia) {
            // The placeholder chosen here also fixes the width and height that recoverImage()
            // appends for resized images, so social and content images are requested at different
            // sizes.
            recoverImage(
                thumbnailUrl,
                mediaType,
                messageText,
                drawableSocialThumbnail?.intrinsicWidth,
                drawableSocialThumbnail?.intrinsicHeight
            )
        } else {
            recoverImage(
                thumbnailUrl,
                mediaType,
                messageText,
                drawableContentThumbnail?.intrinsicWidth,
                drawableContentThumbnail?.intrinsicHeight
            )
        }

        // verify should embed player
        if ((videoUrl.isNullOrEmpty() || mediaType != VIDEO) && sourceIframe.isNullOrEmpty()) {
            // verify has icon social media
            if (hasIconSocialMedia) {
                // A social post with no image hides the whole media area.
                if (recoverImage.isNullOrEmpty()) {
                    goneViews(
                        this,
                        arrayOf(
                            findViewById<AppCompatImageView>(R.id.basic_card_image_view_media),
                            findViewById<AppCompatImageView>(R.id.basic_card_image_view_social_media),
                            findViewById<AppCompatTextView>(
                                R.id.basic_card_text_view_read_more
                            ),
                            findViewById<Player>(R.id.basic_card_player)
                        )
                    )
                } else {
                    findViewById<AppCompatImageView>(R.id.basic_card_image_view_social_media).let {
                        it.load(recoverImage, drawableSocialThumbnail)
                        it.visible()
                    }
                    goneViews(
                        this,
                        arrayOf(
                            findViewById<Player>(R.id.basic_card_player),
                            findViewById<AppCompatImageView>(R.id.basic_card_image_view_media),
                            findViewById<AppCompatTextView>(R.id.basic_card_text_view_read_more)
                        )
                    )
                }
            } else if (mediaType == ARTICLE && provider == Provider.UNKNOWN) {
                // should load thumbnail icon content
                findViewById<AppCompatImageView>(R.id.basic_card_image_view_social_media).let {
                    // Unlike the other image branches, this one does not check recoverImage for
                    // emptiness before loading it. The content placeholder is passed to load()
                    // with it.
                    it.load(recoverImage, drawableContentThumbnail)
                    it.visible()
                }
                findViewById<AppCompatTextView>(R.id.basic_card_text_view_read_more).let {
                    // Opens mediaUrl in whatever app handles ACTION_VIEW. A null mediaUrl makes
                    // the tap do nothing. startActivity() throws ActivityNotFoundException when no
                    // app can handle the URI.
                    it.setOnClickListener { view ->
                        mediaUrl?.let { url ->
                            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                    it.visible()
                }
                goneViews(
                    this,
                    arrayOf(
                        findViewById<Player>(R.id.basic_card_player),
                        findViewById<AppCompatImageView>(R.id.basic_card_image_view_media)
                    )
                )
            } else {
                // An unknown-provider non-article, or a known provider without an icon, shows the
                // large image, or nothing when no image was found.
                if (recoverImage.isNullOrEmpty()) {
                    goneViews(
                        this,
                        arrayOf(
                            findViewById<AppCompatImageView>(R.id.basic_card_image_view_media),
                            findViewById<AppCompatImageView>(R.id.basic_card_image_view_social_media),
                            findViewById<AppCompatTextView>(R.id.basic_card_text_view_read_more),
                            findViewById<Player>(R.id.basic_card_player)
                        )
                    )
                } else {
                    findViewById<AppCompatImageView>(R.id.basic_card_image_view_media).let {
                        it.load(recoverImage, drawableContentThumbnail)
                        it.visible()
                    }
                    goneViews(
                        this,
                        arrayOf(
                            findViewById<Player>(R.id.basic_card_player),
                            findViewById<AppCompatImageView>(R.id.basic_card_image_view_social_media),
                            findViewById<AppCompatTextView>(R.id.basic_card_text_view_read_more)
                        )
                    )
                }
            }
        } else {
            // videoUrl is used whenever it is non-null, even for a non-video mediaType that
            // reached this branch through an iframe. Otherwise the iframe src is used. The value
            // is inserted into PROXY. Without a thumbnailUrl, the iframe src itself is passed as
            // the thumbnail argument.
            findViewById<Player>(R.id.basic_card_player).let {
                it.configure(
                    lifecycleOwner,
                    PROXY.format(videoUrl ?: sourceIframe),
                    thumbnailUrl ?: RegexManager.extractItem(
                        "<iframe[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
                        messageText,
                        1
                    )
                )
                it.visible()
            }
            goneViews(
                this,
                arrayOf(
                    findViewById<AppCompatImageView>(R.id.basic_card_image_view_media),
                    findViewById<AppCompatImageView>(R.id.basic_card_image_view_social_media),
                    findViewById<AppCompatTextView>(R.id.basic_card_text_view_read_more)
                )
            )
        }
    }

    /**
     * Runs the pinned label first and then the two-argument overload for the sender.
     */
    private fun fillSender(
        basicCardState: BasicCardState,
        senderPhoto: String?,
        senderName: String?
    ) {
        fillPinned(basicCardState = basicCardState)
        fillSender(senderPhoto = senderPhoto, senderName = senderName)
    }

    /**
     * The label shows only in PINNED state.
     */
    private fun fillPinned(basicCardState: BasicCardState) {
        val basicCardTextPinned =
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_pinned)
        if (basicCardState == BasicCardState.PINNED) {
            basicCardTextPinned.visible()
        } else {
            basicCardTextPinned.gone()
        }
    }

    /**
     * The sender block depends on senderPhoto being non-null, so an empty photo string still shows
     * the profile. Without a photo, the name is hidden even when it is set.
     */
    private fun fillSender(senderPhoto: String?, senderName: String?) {
        if (senderPhoto != null) {
            findViewById<Profile>(R.id.basic_card_profile_sender).let {
                it.photo(senderPhoto)
                it.build()
                it.visible()
            }
            val basicCardTextSenderTextView =
                findViewById<AppCompatTextView>(R.id.basic_card_text_view_sender_name)
            if (senderName.isNullOrEmpty()) {
                basicCardTextSenderTextView.gone()
            } else {
                basicCardTextSenderTextView.text = senderName
                basicCardTextSenderTextView.visible()
            }
        } else {
            goneViews(
                this,
                arrayOf(
                    findViewById<Profile>(R.id.basic_card_profile_sender),
                    findViewById<AppCompatTextView>(R.id.basic_card_text_view_sender_name)
                )
            )
        }
    }

    /**
     * Counterpart of fillPostTitleAndDescription(). It uses the content title and description
     * views, mainly for cards with player data and for unknown-provider media.
     */
    private fun fillContent(
        title: String?,
        mediaTitle: String?,
        mediaDescription: String?,
        messageText: String?,
        playerPhoto: String?,
        playerName: String?,
        playerType: String?,
        playerTeam: String?,
        provider: Provider
    ) {
        val basicCardTitleTextView =
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_title)
        // An unknown provider with a media title always shows it, with or without player data.
        if (provider == Provider.UNKNOWN && !mediaTitle.isNullOrEmpty()) {
            basicCardTitleTextView.text = mediaTitle ?: title
            basicCardTitleTextView.visible()
        } else if (title.isNullOrEmpty() || !hasPlayer(
                playerPhoto = playerPhoto,
                playerName = playerName,
                playerType = playerType,
                playerTeam = playerTeam
            )
        ) {
            basicCardTitleTextView.gone()
        } else {
            basicCardTitleTextView.text = mediaTitle ?: title
            basicCardTitleTextView.visible()
        }
        // Player cards describe the message text, and other cards describe the media description.
        // Both lose their img and iframe tags, as in the post description.
        val mediaDescriptionFormatted = (if (hasPlayer(
                playerPhoto = playerPhoto,
                playerName = playerName,
                playerType = playerType,
                playerTeam = playerTeam
            )
        ) {
            messageText
        } else {
            mediaDescription
        })?.replace("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>".toRegex(), "")
            ?.replace("<iframe[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>".toRegex(), "")
        val basicCardDescriptionTextView =
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_description)
        if (mediaDescriptionFormatted.isNullOrEmpty()) {
            // When the description is empty, a YouTube card falls back to showing its media title
            // in the description view.
            if (provider == Provider.YOUTUBE && !mediaTitle.isNullOrEmpty()) {
                basicCardDescriptionTextView.text = mediaTitle
                basicCardDescriptionTextView.visible()
            } else {
                basicCardDescriptionTextView.gone()
            }
        } else {
            basicCardDescriptionTextView.text =
                HtmlFormatter.formatHtml(HtmlFormatterBuilder().setHtml(mediaDescriptionFormatted))
            basicCardDescriptionTextView.visible()
        }
    }

    /**
     * Only SUMMARY cards show this centered title. An empty or null summaryTitle shows the default
     * string resource instead.
     */
    private fun fillSummary(
        basicCardState: BasicCardState,
        summaryTitle: String?
    ) {
        if (basicCardState == BasicCardState.SUMMARY) {
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_summary_title).let {
                it.gravity = Gravity.CENTER_HORIZONTAL
                it.text = if (summaryTitle.isNullOrEmpty()) {
                    it.context.getString(
                        R.string.basic_card_text_view_summary
                    )
                } else {
                    summaryTitle
                }
                it.visible()
            }
        } else {
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_summary_title).gone()
        }
    }

    /**
     * The player row is hidden when a substitution is set. It is also hidden for an unknown
     * provider with neither player nor club data. Otherwise it shows an avatar, a team badge, a
     * name and a secondary line, each hidden when its value is empty.
     */
    private fun fillPlayer(
        playerPhoto: String?,
        playerTeam: String?,
        playerTeamName: String?,
        playerName: String?,
        playerType: String?,
        mediaType: String?,
        authorUrl: String?,
        authorName: String?,
        providerName: String?,
        provider: Provider
    ) {
        if (hasSubstitution(
                playerPhotoIn = playerPhotoIn,
                playerNameIn = playerNameIn,
                playerTypeIn = playerTypeIn,
                playerPhotoOut = playerPhotoOut,
                playerNameOut = playerNameOut,
                playerTypeOut = playerTypeOut
            ) || (provider == Provider.UNKNOWN && !hasPlayer(
                playerPhoto = playerPhoto,
                playerName = playerName,
                playerType = playerType,
                playerTeam = playerTeam
            ) && !hasClub(clubName = this.clubName, clubPhoto = this.clubPhoto))
        ) {
            goneViews(
                this,
                arrayOf(
                    findViewById<Profile>(R.id.basic_card_profile),
                    findViewById<AppCompatImageView>(R.id.basic_card_image_view_team),
                    findViewById<AppCompatTextView>(R.id.basic_card_text_view_name),
                    findViewById<AppCompatTextView>(R.id.basic_card_text_view_slug_name)
                )
            )
        } else {
            // The handle is taken from the author URL by provider-specific patterns. It feeds both
            // the avatar URL and the secondary line.
            val slugName = slugByProvider(provider = provider, authorUrl = authorUrl)
            val photo = if (provider != Provider.UNKNOWN) {
                // For known providers, the avatar is built from provider.value and the handle, so
                // it is non-empty even when the handle is missing. Unknown providers use
                // playerPhoto.
                AVATAR.format(provider.value, slugName)
            } else {
                playerPhoto
            }
            findViewById<Profile>(R.id.basic_card_profile).let {
                if (photo.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.photo(photo)
                    it.build()
                    it.visible()
                }
            }
            findViewById<AppCompatImageView>(R.id.basic_card_image_view_team).let {
                if (playerTeam.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.load(playerTeam)
                    it.visible()
                }
            }
            // Article cards show the provider's name even for social providers. Known providers
            // show the author name. Everything else shows the player name.
            val name = if (mediaType == ARTICLE) {
                providerName
            } else if (provider != Provider.UNKNOWN) {
                authorName
            } else {
                playerName
            }
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_name).let {
                if (name.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.text = name
                    it.visible()
                }
            }
            // A non-null playerTeamName always wins, and an empty one hides the line. Otherwise
            // YouTube shows the raw handle, the three other social providers wrap the handle in a
            // string resource, and the rest show playerType.
            val slug = playerTeamName ?: when (provider) {
                Provider.YOUTUBE -> slugName
                Provider.TWITTER, Provider.FACEBOOK, Provider.INSTAGRAM -> context.getString(
                    R.string.basic_card_text_view_slug_name,
                    slugName
                )
                else -> playerType
            }
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_slug_name).let {
                if (slug.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.text = slug
                    it.visible()
                }
            }
        }
    }

    /**
     * Shown when at least one of the six in/out fields is non-empty. In that case all twelve
     * substitution views are set up, each hidden when its value is empty. Otherwise all twelve are
     * hidden.
     */
    private fun fillSubstitution(
        playerTeam: String?,
        playerPhotoIn: String?,
        playerNameIn: String?,
        playerTypeIn: String?,
        playerPhotoOut: String?,
        playerNameOut: String?,
        playerTypeOut: String?,
        playerTeamImage: String?,
        playerTeamName: String?
    ) {
        if (hasSubstitution(
                playerPhotoIn = playerPhotoIn,
                playerNameIn = playerNameIn,
                playerTypeIn = playerTypeIn,
                playerPhotoOut = playerPhotoOut,
                playerNameOut = playerNameOut,
                playerTypeOut = playerTypeOut
            )
        ) {
            // visible views substitution
            visibleViews(
                this,
                arrayOf(
                    findViewById(R.id.basic_card_text_view_action_out),
                    findViewById(R.id.basic_card_text_view_action_in)
                )
            )

            // out
            findViewById<Profile>(R.id.basic_card_profile_out).let {
                it.photo(playerPhotoIn)
                // The profile in the out group is drawn at half opacity, set before build() so
                // that Profile applies it.
                it.opacity(0.5f)
                it.build()
                it.visible()
            }
            findViewById<AppCompatImageView>(R.id.basic_card_image_view_team_out).let {
                if (playerTeam.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.load(playerTeam)
                    it.visible()
                }
            }
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_name_out).let {
                if (playerNameIn.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.text = playerNameIn
                    it.visible()
                }
            }
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_slug_name_out).let {
                if (playerTypeIn.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.text = playerTypeIn
                    it.visible()
                }
            }

            // in
            findViewById<Profile>(R.id.basic_card_profile_in).let {
                it.photo(playerPhotoOut)
                it.build()
                it.visible()
            }
            findViewById<AppCompatImageView>(R.id.basic_card_image_view_team_in).let {
                if (playerTeam.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.load(playerTeam)
                    it.visible()
                }
            }
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_name_in).let {
                if (playerNameOut.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.text = playerNameOut
                    it.visible()
                }
            }
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_slug_name_in).let {
                if (playerTypeOut.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.text = playerTypeOut
                    it.visible()
                }
            }

            // common
            findViewById<AppCompatImageView>(R.id.basic_card_image_view_team_substitution).let {
                if (playerTeamImage.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.load(playerTeamImage)
                    it.visible()
                }
            }
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_name_substitution).let {
                if (playerTeamName.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.text = playerTeamName
                    it.visible()
                }
            }
        } else {
            goneViews(
                this,
                arrayOf(
                    // out
                    findViewById(R.id.basic_card_profile_out),
                    findViewById(R.id.basic_card_image_view_team_out),
                    findViewById(R.id.basic_card_text_view_name_out),
                    findViewById(R.id.basic_card_text_view_slug_name_out),
                    findViewById(R.id.basic_card_text_view_action_out),
                    // common
                    findViewById(R.id.basic_card_image_view_team_substitution),
                    findViewById(R.id.basic_card_text_view_name_substitution),
                    // in
                    findViewById(R.id.basic_card_profile_in),
                    findViewById(R.id.basic_card_image_view_team_in),
                    findViewById(R.id.basic_card_text_view_name_in),
                    findViewById(R.id.basic_card_text_view_slug_name_in),
                    findViewById(R.id.basic_card_text_view_action_in)
                )
            )
        }
    }

    /**
     * When shown, the row has a favicon for providerUrl and the provider name. Only providerName
     * is checked before showing them, and both views are hidden when it is empty.
     */
    private fun fillProvider(
        mediaType: String?,
        providerUrl: String?,
        providerName: String?,
        provider: Provider
    ) {
        // The provider row only applies to articles from an unknown provider with neither player
        // nor club data. It reads the player and club fields directly, not parameters.
        if (provider == Provider.UNKNOWN && mediaType == ARTICLE && (!hasPlayer(
                playerPhoto = this.playerPhoto,
                playerName = this.playerName,
                playerType = this.playerType,
                playerTeam = this.playerTeamImage
            ) && !hasClub(clubName = this.clubName, clubPhoto = this.clubPhoto))
        ) {
            // load provider
            if (providerName.isNullOrEmpty()) {
                goneViews(
                    this,
                    arrayOf(
                        findViewById<AppCompatImageView>(R.id.basic_card_image_view_provider),
                        findViewById<AppCompatTextView>(R.id.basic_card_text_view_provider)
                    )
                )
            } else {
                findViewById<AppCompatImageView>(R.id.basic_card_image_view_provider).let {
                    // providerUrl is inserted into the ICONS template as the domain whose icon is
                    // loaded.
                    it.load(ICONS.format(providerUrl))
                    it.visible()
                }
                findViewById<AppCompatTextView>(R.id.basic_card_text_view_provider).let {
                    it.text = providerName
                    it.visible()
                }
            }
        } else {
            goneViews(
                this,
                arrayOf(
                    findViewById<AppCompatImageView>(R.id.basic_card_image_view_provider),
                    findViewById<AppCompatTextView>(R.id.basic_card_text_view_provider)
                )
            )
        }
    }

    /**
     * Club data takes precedence over the social icon: with a club name or photo set, the image
     * shows the club photo and the text shows the club name. Without a club, a known social
     * provider shows only its icon. Otherwise both views are hidden.
     */
    private fun fillAction(
        clubName: String?,
        clubPhoto: String?,
        mediaUrl: String?,
        provider: Provider
    ) {
        val iconSocialMedia = recoverIconSocialMedia(provider = provider)
        val hasIconSocialMedia = provider != Provider.UNKNOWN && iconSocialMedia != null
        if (hasClub(clubName = clubName, clubPhoto = clubPhoto)) {
            findViewById<AppCompatImageView>(R.id.basic_card_image_view_action).let {
                if (clubPhoto.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.load(clubPhoto)
                    it.visible()
                }
            }
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_action).let {
                if (clubName.isNullOrEmpty()) {
                    it.gone()
                } else {
                    it.text = clubName
                    it.visible()
                }
            }
        } else if (hasIconSocialMedia) {
            findViewById<AppCompatImageView>(R.id.basic_card_image_view_action).let {
                // The social icon is set as the background resource. The club branch loads its
                // image with load() and does not reset this background.
                it.setBackgroundResource(iconSocialMedia)
                // The icon opens mediaUrl with ACTION_VIEW. When mediaUrl is null, an earlier
                // listener is cleared.
                if (mediaUrl != null) {
                    it.setOnClickListener { view ->
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl)))
                    }
                } else {
                    it.setOnClickListener(null)
                }
                it.visible()
            }
            findViewById<AppCompatTextView>(R.id.basic_card_text_view_action).gone()
        } else {
            goneViews(
                this,
                arrayOf(
                    findViewById<AppCompatImageView>(R.id.basic_card_image_view_action),
                    findViewById<AppCompatTextView>(R.id.basic_card_text_view_action)
                )
            )
        }
    }

    private fun slugByProvider(provider: Provider, authorUrl: String?): String? = when (provider) {
        Provider.TWITTER -> RegexManager.extractItem(
            "^https://twitter.com/(\\S.+\\S)/?.*$",
            authorUrl,
            1
        )
        Provider.FACEBOOK -> RegexManager.extractItem(
            "^https://www.facebook.com/(\\S.+\\S)/",
            authorUrl,
            1
        )
        Provider.YOUTUBE -> RegexManager.extractItem(
            "^https://www.youtube.com/(\\S.+\\S)/(\\S.+\\S)",
            authorUrl,
            2
        )
        Provider.INSTAGRAM -> RegexManager.extractItem(
            "^https://www.instagram.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:\\.(?!\\.))){0,28}(?:[A-Za-z0-9_]))?)",
            authorUrl,
            1
        )
        else -> null
    }

    /**
     * True when any of the four player fields is non-empty. This one check switches the card
     * between the post layout and the player layout in several fill steps.
     */
    private fun hasPlayer(
        playerPhoto: String?,
        playerName: String?,
        playerType: String?,
        playerTeam: String?
    ) = !playerPhoto.isNullOrEmpty() || !playerName.isNullOrEmpty() || !playerType.isNullOrEmpty() || !playerTeam.isNullOrEmpty()

    /**
     * True when at least one of the three "in" fields or at least one of the three "out" fields is
     * non-empty. One side alone is enough.
     */
    private fun hasSubstitution(
        playerPhotoIn: String?,
        playerNameIn: String?,
        playerTypeIn: String?,
        playerPhotoOut: String?,
        playerNameOut: String?,
        playerTypeOut: String?
    ) = !(playerPhotoIn.isNullOrEmpty() && playerNameIn.isNullOrEmpty() && playerTypeIn.isNullOrEmpty()) || !(playerPhotoOut.isNullOrEmpty() && playerNameOut.isNullOrEmpty() && playerTypeOut.isNullOrEmpty())

    /**
     * True when the club name or the club photo is non-empty.
     */
    private fun hasClub(clubName: String?, clubPhoto: String?) = !clubName.isNullOrEmpty() || !clubPhoto.isNullOrEmpty()

    /**
     * Only these four providers get an icon. A null return makes every other provider count as
     * having no social icon.
     */
    private fun recoverIconSocialMedia(provider: Provider): Int? = when (provider) {
        Provider.TWITTER -> R.drawable.basic_card_vector_twitter
        Provider.FACEBOOK -> R.drawable.basic_card_vector_facebook
        Provider.YOUTUBE -> R.drawable.basic_card_vector_youtube
        Provider.INSTAGRAM -> R.drawable.basic_card_vector_instagram
        else -> null
    }

    /**
     * Picks the image URL for the media area. For photo, article and video types, a non-empty
     * thumbnailUrl is used. Otherwise the src of the first img tag in description is used. Neither
     * gives null.
     */
    private fun recoverImage(
        thumbnailUrl: String?,
        mediaType: String?,
        description: String?,
        intrinsicWidth: Int?,
        intrinsicHeight: Int?
    ): String? {
        // The type check comes first, so a thumbnail on any other mediaType is ignored. For
        // example, mediaType "photo" with thumbnailUrl "t.png" gives "t.png", but mediaType "link"
        // with the same thumbnail searches the description instead.
        val image = if ((mediaType == PHOTO || mediaType == ARTICLE || mediaType == VIDEO) && !thumbnailUrl.isNullOrEmpty()) {
            thumbnailUrl
        } else if (!description.isNullOrEmpty()) {
            RegexManager.extractItem(
                "(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
                description,
                1
            )
        } else {
            null
        }

        return if (image != null) {
            // Only images on this host get the size query appended. A missing placeholder size
            // becomes 0. For example, a 320x180 placeholder turns ".../a.png" into
            // ".../a.png?w=320&h=180".
            if (RegexManager.hasValue("^https://media.imagecdn.example/(\\S.+\\S)", image)) {
                "$image${String.format(RESIZE_IMAGE, intrinsicWidth ?: 0, intrinsicHeight ?: 0)}"
            } else {
                image
            }
        } else {
            null
        }
    }

    companion object {
        /**
         * Width goes in argument 1 and height in argument 2, both as integers, so the query reads
         * "?w=320&h=180".
         */
        private const val RESIZE_IMAGE = "?w=%1\$d&h=%2\$d"
        /**
         * Argument 1 is the provider value and argument 2 is the extracted handle.
         */
        private const val AVATAR = "https://unavatar.now.sh/%1\$s/%2\$s"
        /**
         * The video URL is inserted as is into the url query parameter.
         */
        private const val PROXY = "https://api.videohub.example/v2/oembed/videoproxy?url=%s"
        private const val ICONS = "https://www.google.com/s2/favicons?domain=%s"
        /**
         * Compared after the colour string is lowercased, so any letter case matches.
         */
        private const val TRANSPARENT = "transparent"
        /**
         * The media type values are compared exactly and are case-sensitive, so "Video" does not
         * count as a video.
         */
        private const val PHOTO = "photo"
        private const val VIDEO = "video"
        private const val ARTICLE = "article"
        /**
         * The Bundle keys must stay unique and unchanged. A renamed key makes older saved state
         * restore that field as null, 0 or false.
         */
        private const val INSTANCE_STATE_KEY = "instanceState"
        private const val INSTANCE_STATE_PLAYER_NAME = "instanceStatePlayerName"
        private const val INSTANCE_STATE_PLAYER_PHOTO = "instanceStatePlayerPhoto"
        private const val INSTANCE_STATE_PLAYER_TEAM_IMAGE = "instanceStatePlayerTeamImage"
        private const val INSTANCE_STATE_PLAYER_TEAM_NAME = "instanceStatePlayerTeamName"
        private const val INSTANCE_STATE_PLAYER_TYPE = "instanceStatePlayerType"
        private const val INSTANCE_STATE_PLAYER_NAME_IN = "instanceStatePlayerNameIn"
        private const val INSTANCE_STATE_PLAYER_PHOTO_IN = "instanceStatePlayerPhotoIn"
        private const val INSTANCE_STATE_PLAYER_TYPE_IN = "instanceStatePlayerTypeIn"
        private const val INSTANCE_STATE_PLAYER_NAME_OUT = "instanceStatePlayerNameOut"
        private const val INSTANCE_STATE_PLAYER_PHOTO_OUT = "instanceStatePlayerPhotoOut"
        private const val INSTANCE_STATE_PLAYER_TYPE_OUT = "instanceStatePlayerTypeOut"
        private const val INSTANCE_STATE_SUMMARY_TITLE = "instanceStateSummaryTitle"
        private const val INSTANCE_STATE_TITLE = "instanceStateTitle"
        private const val INSTANCE_STATE_MESSAGE_TEXT = "instanceStateMessageText"
        private const val INSTANCE_STATE_MEDIA_TITLE = "instanceStateMediaTitle"
        private const val INSTANCE_STATE_MEDIA_DESCRIPTION = "instanceStateMediaDescription"
        private const val INSTANCE_STATE_MEDIA_AUTHOR_NAME = "instanceStateMediaAuthorName"
        private const val INSTANCE_STATE_MEDIA_URL = "instanceStateMediaUrl"
        private const val INSTANCE_STATE_MEDIA_AUTHOR_URL = "instanceStateMediaAuthorUrl"
        private const val INSTANCE_STATE_MEDIA_TYPE = "instanceStateMediaType"
        private const val INSTANCE_STATE_MEDIA_THUMBNAIL_URL = "instanceStateMediaThumbnailUrl"
        private const val INSTANCE_STATE_VIDEO_URL = "instanceStateMediaVideoUrl"
        private const val INSTANCE_STATE_CLUB_NAME = "instanceStateClubName"
        private const val INSTANCE_STATE_CLUB_PHOTO = "instanceStateClubPhoto"
        private const val INSTANCE_STATE_PROVIDER_NAME = "instanceStateProviderName"
        private const val INSTANCE_STATE_PROVIDER_URL = "instanceStateProviderUrl"
        private const val INSTANCE_STATE_SENDER_NAME = "instanceStateSenderName"
        private const val INSTANCE_STATE_SENDER_PHOTO = "instanceStateSenderPhoto"
        private const val INSTANCE_STATE_REACTION_TYPE = "instanceStateReactionType"
        private const val INSTANCE_STATE_THUMBS_UP = "instanceStateThumbsUp"
        private const val INSTANCE_STATE_THUMBS_DOWN = "instanceStateThumbsDown"
        private const val INSTANCE_STATE_THUMBS_UP_VOTED = "instanceStateThumbsUpVoted"
        private const val INSTANCE_STATE_THUMBS_DOWN_VOTED = "instanceStateThumbsDownVoted"
        private const val INSTANCE_STATE_CLAPS = "instanceStateClaps"
        /**
         * Holds the ordinal of BasicCardState, so the constant order in the enum forms part of the
         * saved format.
         */
        private const val INSTANCE_STATE_STATE = "instanceStateState"
        private const val INSTANCE_STATE_COLOR_CARD = "instanceStateColorCard"
    }
}
