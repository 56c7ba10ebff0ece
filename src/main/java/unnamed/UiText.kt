/*
 * Holds UI text as either a string resource id or a ready string. asString resolves the id with
 * the given context and returns the ready string as it is.
 */
package unnamed

import android.content.Context

sealed class UiText {
    data class StringResource(val id: Int) : UiText()
    data class DynamicString(val text: String) : UiText()

    fun asString(context: Context) = when (this) {
        is StringResource -> context.getString(id)
        is DynamicString -> text
    }

    companion object {
        fun empty(): UiText = DynamicString("")
    }
}
