/*
 * Hosts the card the tests inspect. onCreate fills in a goal post, header values and claps, makes
 * itself the card's lifecycle owner and sets the card as the whole content.
 */
package im.arena.basiccard

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams
import androidx.activity.ComponentActivity

/**
 * The library's start: a host that creates a BasicCard, sets a few fields, builds it and shows it.
 */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val card = BasicCard(this)
        // An id lets the framework save and restore the card's state.
        card.id = View.generateViewId()
        // The current time makes the creation label show, with text that differs between runs;
        // passing this activity as owner lets a video player follow its lifecycle.
        card.periodName("2nd half")
            .time(67)
            .createdAt(System.currentTimeMillis())
            .title("Goal!")
            .messageText("<p>What a <b>strike</b></p>")
            .reactionType("claps")
            .claps(1500)
            .lifecycleOwner(this)
            .build()
        // WRAP_CONTENT height makes the card as tall as its content.
        setContentView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
