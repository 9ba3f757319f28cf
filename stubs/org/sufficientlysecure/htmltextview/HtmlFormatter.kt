// Stand-in for html-textview's HtmlFormatter (no registry here serves that library): only the
// member BasicCard calls, handing on to android.text.Html.
package org.sufficientlysecure.htmltextview

import android.text.Html
import android.text.Spanned

object HtmlFormatter {
    /**
     * Plain Html.fromHtml here, without the library's own tag handler.
     */
    fun formatHtml(builder: HtmlFormatterBuilder): Spanned =
        Html.fromHtml(builder.htmlText, Html.FROM_HTML_MODE_LEGACY)
}
