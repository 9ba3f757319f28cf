/*
 * Exercises BasicCard in a Robolectric activity, one scenario per test. Each test sets fields
 * through the card's chained setters, calls build, and then reads back texts, visibilities,
 * colours and clicks, plus the image URLs that Glide requested. JUnit makes a new instance for
 * each test, so every test gets a fresh activity whose card already holds ExampleActivity's
 * values: title "Goal!", period "2nd half", time 67 and 1500 claps. Setters keep earlier values,
 * so calling build again on the same card shows how changing one field updates the views. Pictures
 * come from ImageServer, and awaitPicture waits wherever a download must finish before a check.
 */
package im.arena.basiccard

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Spanned
import android.text.format.DateFormat
import android.text.style.StyleSpan
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import im.arena.header.Header
import im.arena.player.Player
import im.arena.profile.Profile
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BasicCardTest {
    /**
     * An object, so one server serves every test in the run.
     */
    private val server = ImageServer
    /**
     * setup() takes the activity through create, start, resume and visible, so the card is built
     * and attached before each test body runs.
     */
    private val controller: ActivityController<ExampleActivity> =
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The activity makes the card its content view, so the card is the content frame's first
     * child.
     */
    private val card = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as BasicCard

    private fun text(id: Int) = card.findViewById<TextView>(id)
    private fun image(id: Int) = card.findViewById<ImageView>(id)
    private fun shown(id: Int) = card.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Works only when the background is a ColorDrawable, which setBackgroundColor installs.
     */
    private fun background(view: View) = (view.background as ColorDrawable).color
    /**
     * nextStartedActivity removes and returns the next started intent; the result is null when
     * nothing started or the intent is not ACTION_VIEW.
     */
    private fun openedUrl(): Uri? = shadowOf(activity).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.data

    @Test
    fun post() {
        val picture = server.url("strike.png")
        card.messageText("<p>What a <b>strike</b></p><img src=\"$picture\">").build()

        // The <b> run becomes the single StyleSpan, and the <p> adds line breaks that trim
        // removes.
        assertEquals("Goal!", text(R.id.basic_card_text_view_post_title).text.toString())
        val description = text(R.id.basic_card_text_view_post_description).text as Spanned
        assertEquals("What a strike", description.toString().trim())
        assertEquals(1, description.getSpans(0, description.length, StyleSpan::class.java).size)
        // With no thumbnail URL set, the <img> in the message supplies the media picture.
        server.awaitPicture(image(R.id.basic_card_image_view_media))
        assertEquals(picture, server.requestedUrl(image(R.id.basic_card_image_view_media)))

        // Only the title changes on this rebuild; the other fields keep their values.
        card.title(null).build()
        assertFalse(shown(R.id.basic_card_text_view_post_title))
    }

    @Test
    fun header() {
        // A fixed instant, so the expected text can be built with the same formatter the header
        // uses.
        val createdAt = 1_700_000_000_000L
        // Period "2nd half" and time 67 come from ExampleActivity, and the default format renders
        // 67 as 67'.
        card.iconUrl(server.url("icon.png")).createdAt(createdAt).colorCard("#00CC99").build()
        val header = card.findViewById<Header>(R.id.basic_card_header)

        server.awaitPicture(image(R.id.header_image_view_icon))
        assertEquals("2nd half", text(R.id.header_text_view_period).text.toString())
        assertEquals("67'", text(R.id.header_text_view_time).text.toString())
        assertEquals(
            DateFormat.getTimeFormat(activity).format(Date(createdAt)),
            text(R.id.header_text_view_created_at).text.toString()
        )
        assertEquals(Color.parseColor("#00CC99"), background(header))

        card.state(BasicCardState.SUMMARY).build()
        assertEquals(View.GONE, header.visibility)
    }

    @Test
    fun summary() {
        card.state(BasicCardState.SUMMARY).summaryTitle("Key moments").build()

        val title = text(R.id.basic_card_text_view_summary_title)
        assertEquals("Key moments", title.text.toString())
        // Masking drops the vertical gravity bits, so only the horizontal alignment is compared.
        assertEquals(Gravity.CENTER_HORIZONTAL, title.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
        assertFalse(shown(R.id.basic_card_header))
        assertFalse(shown(R.id.basic_card_text_view_claps))

        // A null summary title falls back to the string resource on the next build.
        card.summaryTitle(null).build()
        assertEquals(activity.getString(R.string.basic_card_text_view_summary), title.text.toString())
    }

    @Test
    fun pinned() {
        card.state(BasicCardState.PINNED).build()
        assertTrue(shown(R.id.basic_card_text_view_pinned))

        // A change of state alone hides the pinned label again.
        card.state(BasicCardState.NORMAL).build()
        assertFalse(shown(R.id.basic_card_text_view_pinned))
    }

    @Test
    fun mediaImage() {
        val media = image(R.id.basic_card_image_view_media)
        val thumbnail = server.url("thumbnail.png")
        // The "photo" media type shows the thumbnail in the media view.
        card.mediaType("photo").mediaThumbnailUrl(thumbnail).build()
        server.awaitPicture(media)
        assertEquals(thumbnail, server.requestedUrl(media))

        // Only the image CDN gets the size query, from the intrinsic size of the view's placeholder.
        val placeholder = activity.getDrawable(R.drawable.basic_card_vector_placeholder_content)!!
        card.mediaThumbnailUrl("https://media.imagecdn.example/a.png").build()
        assertEquals(
            "https://media.imagecdn.example/a.png?w=${placeholder.intrinsicWidth}&h=${placeholder.intrinsicHeight}",
            server.requestedUrl(media)
        )

        // With the thumbnail cleared, the first <img> in the message is used even with an
        // upper-case tag, extra attributes and single quotes; the second <img> is ignored.
        val picture = server.url("in-text.png")
        card.mediaThumbnailUrl(null)
            .messageText("<p>Look</p><IMG class=\"x\" src='$picture'><img src=\"${server.url("second.png")}\">")
            .build()
        server.awaitPicture(media)
        assertEquals(picture, server.requestedUrl(media))
    }

    @Test
    fun socialPost() {
        val thumbnail = server.url("tweet.png")
        // With title and message cleared, the provider fields fill the card.
        card.title(null).messageText(null)
            .providerName("Twitter")
            .mediaAuthorUrl("https://twitter.com/arena")
            .mediaAuthorName("Arena")
            .mediaUrl("https://twitter.com/arena/status/1")
            .mediaType("photo")
            .mediaThumbnailUrl(thumbnail)
            .build()

        server.awaitPicture(image(R.id.basic_card_image_view_social_media))
        val action = image(R.id.basic_card_image_view_action)
        // The Twitter provider gives the action button the Twitter drawable, and tapping it opens
        // mediaUrl.
        assertEquals(R.drawable.basic_card_vector_twitter, shadowOf(action.background).createdFromResId)
        action.performClick()
        assertEquals(Uri.parse("https://twitter.com/arena/status/1"), openedUrl())
        // The avatar URL joins the avatar service, the provider's value "twitter" and the handle
        // taken from mediaAuthorUrl.
        assertEquals(
            "https://unavatar.now.sh/twitter/arena",
            server.requestedUrl(card.findViewById<Profile>(R.id.basic_card_profile))
        )
        assertEquals("Arena", text(R.id.basic_card_text_view_name).text.toString())
        // For Twitter the slug is that handle with an @ in front.
        assertEquals("@arena", text(R.id.basic_card_text_view_slug_name).text.toString())

        // For YouTube with no description, the media title fills the description view.
        card.providerName("YouTube").mediaTitle("Highlights").mediaDescription(null).build()
        assertEquals("Highlights", text(R.id.basic_card_text_view_description).text.toString())
    }

    @Test
    fun article() {
        // providerUrl is a bare domain that the favicon URL later carries unchanged.
        card.title(null).messageText(null)
            .providerName("Sport Daily")
            .providerUrl("sportdaily.example")
            .mediaType("article")
            .mediaTitle("Match report")
            .mediaDescription("<p>The full story</p>")
            .mediaUrl("https://sportdaily.example/report")
            .mediaThumbnailUrl(server.url("report.png"))
            .build()

        assertEquals("Match report", text(R.id.basic_card_text_view_title).text.toString())
        // The HTML description is rendered as text, so only the trailing break from <p> needs
        // trimming.
        assertEquals("The full story", text(R.id.basic_card_text_view_description).text.toString().trim())
        server.awaitPicture(image(R.id.basic_card_image_view_social_media))
        // Read more opens mediaUrl as an ACTION_VIEW intent.
        text(R.id.basic_card_text_view_read_more).performClick()
        assertEquals(Uri.parse("https://sportdaily.example/report"), openedUrl())
        assertEquals(
            "https://www.google.com/s2/favicons?domain=sportdaily.example",
            server.requestedUrl(image(R.id.basic_card_image_view_provider))
        )
        assertEquals("Sport Daily", text(R.id.basic_card_text_view_provider).text.toString())

        // Both views hide even though providerUrl is still set.
        card.providerName(null).build()
        assertFalse(shown(R.id.basic_card_image_view_provider))
        assertFalse(shown(R.id.basic_card_text_view_provider))
    }

    @Test
    fun video() {
        val player = card.findViewById<Player>(R.id.basic_card_player)
        // Player adds its WebView first and its thumbnail second, so these are children 0 and 1.
        val webView = player.getChildAt(0) as WebView
        card.mediaType("video")
            .videoUrl("https://videos.example/v/1")
            .mediaThumbnailUrl(server.url("video.png"))
            .build()

        assertTrue(shown(R.id.basic_card_player))
        // The video's address is appended, unencoded, to the proxy URL.
        assertEquals(
            "https://api.videohub.example/v2/oembed/videoproxy?url=https://videos.example/v/1",
            shadowOf(webView).lastLoadedUrl
        )
        val thumbnail = player.getChildAt(1) as ImageView
        server.awaitPicture(thumbnail)
        assertFalse(shown(R.id.basic_card_image_view_media))
        assertFalse(shown(R.id.basic_card_image_view_social_media))
        // Robolectric's WebView does not run pages, so the test calls onPageFinished itself.
        webView.webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, thumbnail.visibility)

        // Without videoUrl, the src of an <iframe> in the message is used.
        card.videoUrl(null).messageText("<iframe src=\"https://videos.example/v/2\"></iframe>").build()
        assertEquals(
            "https://api.videohub.example/v2/oembed/videoproxy?url=https://videos.example/v/2",
            shadowOf(webView).lastLoadedUrl
        )

        // The example hands itself in as the lifecycle owner: the WebView follows it.
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        // destroy reaches the player's observer, whose onDestroy destroys the WebView.
        controller.stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun club() {
        // The club photo goes to the action image and the club name to the action label.
        card.clubName("Arena FC").clubPhoto(server.url("club.png")).build()

        server.awaitPicture(image(R.id.basic_card_image_view_action))
        assertEquals("Arena FC", text(R.id.basic_card_text_view_action).text.toString())
    }

    @Test
    fun player() {
        card.title("Scores")
            .messageText("<p>Second goal</p>")
            .playerName("Jane Doe")
            .playerPhoto(server.url("jane.png"))
            .playerType("Forward")
            .playerTeamImage(server.url("team.png"))
            .build()

        // With a player set, the title and message move into the player layout and the post title
        // hides.
        server.awaitPicture(card.findViewById<Profile>(R.id.basic_card_profile))
        server.awaitPicture(image(R.id.basic_card_image_view_team))
        assertEquals("Jane Doe", text(R.id.basic_card_text_view_name).text.toString())
        assertEquals("Forward", text(R.id.basic_card_text_view_slug_name).text.toString())
        assertEquals("Scores", text(R.id.basic_card_text_view_title).text.toString())
        assertEquals("Second goal", text(R.id.basic_card_text_view_description).text.toString().trim())
        assertFalse(shown(R.id.basic_card_text_view_post_title))
    }

    @Test
    fun substitution() {
        // With both an In and an Out player set, the card uses the substitution layout and hides
        // the single-player views.
        card.title(null)
            .playerNameIn("Ann In")
            .playerPhotoIn(server.url("in.png"))
            .playerTypeIn("Midfielder")
            .playerNameOut("Bea Out")
            .playerPhotoOut(server.url("out.png"))
            .playerTypeOut("Defender")
            .playerTeamImage(server.url("team.png"))
            .playerTeamName("Arena FC")
            .build()

        // The two labels are fixed text, whatever the names.
        assertEquals("Out", text(R.id.basic_card_text_view_action_out).text.toString())
        assertEquals("In", text(R.id.basic_card_text_view_action_in).text.toString())
        // The card lays the In fields out under the "Out" label, faded, and the Out fields under "In".
        assertEquals("Ann In", text(R.id.basic_card_text_view_name_out).text.toString())
        assertEquals("Midfielder", text(R.id.basic_card_text_view_slug_name_out).text.toString())
        // The profile under the "Out" label, which shows the In player, is built at half opacity.
        assertEquals(0.5f, card.findViewById<Profile>(R.id.basic_card_profile_out).alpha)
        assertEquals("Bea Out", text(R.id.basic_card_text_view_name_in).text.toString())
        assertEquals("Defender", text(R.id.basic_card_text_view_slug_name_in).text.toString())
        server.awaitPicture(card.findViewById<Profile>(R.id.basic_card_profile_in))
        server.awaitPicture(image(R.id.basic_card_image_view_team_substitution))
        assertEquals("Arena FC", text(R.id.basic_card_text_view_name_substitution).text.toString())
        assertFalse(shown(R.id.basic_card_profile))
        assertFalse(shown(R.id.basic_card_text_view_name))
    }

    @Test
    fun sender() {
        card.senderPhoto(server.url("sender.png")).senderName("Live desk").build()
        server.awaitPicture(card.findViewById<Profile>(R.id.basic_card_profile_sender))
        assertEquals("Live desk", text(R.id.basic_card_text_view_sender_name).text.toString())

        // Removing the photo also hides the name, though senderName is still set.
        card.senderPhoto(null).build()
        assertFalse(shown(R.id.basic_card_profile_sender))
        assertFalse(shown(R.id.basic_card_text_view_sender_name))
    }

    @Test
    fun reactionTaps() {
        val clicked = mutableListOf<Int>()
        // reactionType is matched ignoring case, and the click callback receives the tapped view.
        card.reactionType("thumbs_up").thumbsUp(3).click { clicked += it.id }.build()
        val thumbsUp = text(R.id.basic_card_text_view_thumbs_up)
        // performClick returns true because a listener ran; the tap counts as a vote, so the view
        // then stops being clickable.
        assertTrue(thumbsUp.performClick())
        assertFalse(thumbsUp.isClickable)

        // Switching to claps keeps the same listener, and the clap view reports its own id.
        card.reactionType("claps").build()
        text(R.id.basic_card_text_view_claps).performClick()
        // Each tap reached the listener exactly once, in order.
        assertEquals(listOf(R.id.basic_card_text_view_thumbs_up, R.id.basic_card_text_view_claps), clicked)
    }

    @Test
    fun savedState() {
        // saveHierarchyState stores a view's state only under an id, so the card needs one.
        card.id = 42
        card.clubPhoto(server.url("club.png"))
            .state(BasicCardState.PINNED)
            .colorCard("#0000FF")
            .reactionType("thumbs_up_down")
            .thumbsUp(1500)
            .thumbsDown(2)
            .thumbsDownVoted(true)
            .build()
        val states = SparseArray<android.os.Parcelable>()
        card.saveHierarchyState(states)

        // A fresh card with the same id takes everything from the saved state; nothing is set on
        // it before restoring.
        val restored = BasicCard(activity).apply { id = 42 }
        activity.setContentView(restored)
        restored.restoreHierarchyState(states)

        fun restoredText(id: Int) = restored.findViewById<TextView>(id)
        assertEquals("Goal!", restoredText(R.id.basic_card_text_view_post_title).text.toString())
        // 1500 is abbreviated to 1.5K, while 2 stays as it is.
        assertEquals("1.5K", restoredText(R.id.basic_card_text_view_thumbs_up).text.toString())
        assertEquals("2", restoredText(R.id.basic_card_text_view_thumbs_down).text.toString())
        // The thumbs-down vote also leaves thumbs up unclickable.
        assertFalse(restoredText(R.id.basic_card_text_view_thumbs_up).isClickable)
        assertEquals(View.VISIBLE, restoredText(R.id.basic_card_text_view_pinned).visibility)
        // "#0000FF" parses to Color.BLUE, applied to the card itself.
        assertEquals(Color.BLUE, background(restored))
        // The club photo URL survives the restore and loads again.
        server.awaitPicture(restored.findViewById(R.id.basic_card_image_view_action))

        // A saved state without the state key restores NORMAL.
        states.put(42, android.os.Bundle())
        restored.restoreHierarchyState(states)
        assertEquals(View.GONE, restoredText(R.id.basic_card_text_view_pinned).visibility)
        // In NORMAL state the header shows again.
        assertEquals(View.VISIBLE, restored.findViewById<View>(R.id.basic_card_header).visibility)
    }

    @Test
    fun headerLabels() {
        val time = text(R.id.header_text_view_time)
        val period = text(R.id.header_text_view_period)
        // Positional slots: time 5 and timeSec 7 fill %1$02d and %2$02d, giving 05:07.
        card.periodTimeFormat("%1\$02d:%2\$02d").time(5).timeSec(7).build()
        assertEquals("05:07", time.text.toString())
        // time null with matchTime still unset hides the label, and the null format falls back to
        // the default.
        card.periodTimeFormat(null).time(null).build()
        assertEquals(View.GONE, time.visibility)
        // matchTime alone shows the label again; %3$d picks it, so 90 prints as 90'.
        card.periodTimeFormat("%3\$d'").matchTime(90).build()
        assertEquals("90'", time.text.toString())

        // Once periodName is null, period supplies the label.
        card.periodName(null).period("HT").build()
        assertEquals("HT", period.text.toString())
        // An empty period with no periodName leaves no label at all.
        card.period("").build()
        assertEquals(View.GONE, period.visibility)
    }

    @Test
    fun reactionsByType() {
        val thumbsUp = text(R.id.basic_card_text_view_thumbs_up)
        val thumbsDown = text(R.id.basic_card_text_view_thumbs_down)
        val claps = text(R.id.basic_card_text_view_claps)
        fun shownReactions() = listOf(thumbsUp, thumbsDown, claps).map { it.visibility == View.VISIBLE }
        // The tint is read from the current state of the left compound drawable.
        fun tint(view: TextView) = view.compoundDrawables[0].current.colorFilter
        // The expected tint is the colour resource with SRC_ATOP, compared as a
        // PorterDuffColorFilter value.
        fun filter(colour: Int) = PorterDuffColorFilter(activity.getColor(colour), PorterDuff.Mode.SRC_ATOP)

        // ExampleActivity's 1500 claps show as 1.5K in jacarta; with 0 claps the text turns gray.
        assertEquals("1.5K", claps.text.toString())
        assertEquals(activity.getColor(R.color.basic_card_jacarta), claps.currentTextColor)
        card.claps(0).build()
        assertEquals(activity.getColor(R.color.basic_card_gray), claps.currentTextColor)

        // Only the views of the chosen set show; an unvoted thumbs up is clickable and tinted gull
        // gray.
        card.reactionType("THUMBS_UP").thumbsUp(12).build()
        assertEquals(listOf(true, false, false), shownReactions())
        assertEquals("12", thumbsUp.text.toString())
        assertTrue(thumbsUp.isClickable)
        assertEquals(filter(R.color.basic_card_gull_gray), tint(thumbsUp))
        // A vote turns it caribbean green and unclickable.
        card.thumbsUpVoted(true).build()
        assertFalse(thumbsUp.isClickable)
        assertEquals(filter(R.color.basic_card_caribbean_green), tint(thumbsUp))

        // thumbs_up_down shows both thumbs; a down vote makes both unclickable and tints thumbs
        // down red.
        card.reactionType("thumbs_up_down").thumbsUpVoted(false).thumbsDownVoted(true).build()
        assertEquals(listOf(true, true, false), shownReactions())
        assertFalse(thumbsUp.isClickable)
        assertFalse(thumbsDown.isClickable)
        assertEquals(filter(R.color.basic_card_red), tint(thumbsDown))

        // "hearts" matches no reaction set, so all three views hide.
        card.reactionType("hearts").build()
        assertEquals(listOf(false, false, false), shownReactions())
    }

    @Test
    fun slugsByProvider() {
        // mediaType is set once, without a build; each build in the loop uses it.
        card.mediaType("photo")
        // Provider names match in any letter case. Facebook drops the trailing slash, YouTube's
        // channel id gets no @, and the Instagram handle ends before "..x".
        for ((provider, authorUrl, slug) in listOf(
            Triple("FACEBOOK", "https://www.facebook.com/arena.news/", "@arena.news"),
            Triple("YouTube", "https://www.youtube.com/channel/UCarena", "UCarena"),
            Triple("instagram", "https://www.instagram.com/arena_fc..x", "@arena_fc")
        )) {
            card.providerName(provider).mediaAuthorUrl(authorUrl).build()
            assertEquals(slug, text(R.id.basic_card_text_view_slug_name).text.toString())
        }
    }

    @Test
    fun cardColour() {
        // One colour fills both the card and its header.
        card.colorCard("#FF0000").build()
        assertEquals(Color.RED, background(card))
        assertEquals(Color.RED, background(card.findViewById(R.id.basic_card_header)))

        // For the card itself, both null and "Transparent" give white.
        for (colour in listOf(null, "Transparent")) {
            card.colorCard(colour).build()
            assertEquals(Color.WHITE, background(card))
        }
    }
}
