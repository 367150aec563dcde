/*
 * Holds a section header's title and optional action; the action label is a string resource id, or
 * null for NONE.
 */
package be.meltemex.start2run.model

import be.meltemex.start2run.R

data class Header(
        val title: String,
        val actionType: ActionType = ActionType.NONE
) {
    enum class ActionType(val actionName: Int?) {
        NONE(null),
        READ_ALL(R.string.articles_button_readAll)
    }
}
