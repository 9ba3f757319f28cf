// Stand-in for html-textview's HtmlFormatterBuilder (no registry here serves that library): only
// the members BasicCard calls.
package org.sufficientlysecure.htmltextview

class HtmlFormatterBuilder {
    internal var htmlText: String = ""

    fun setHtml(html: String) = apply {
        htmlText = html
    }
}
