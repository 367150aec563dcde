package be.meltemex.start2run.ui.session.model

/**
 * A share background and whether it is the selected one.
 */
data class ShareBackgroundListItem(
    val selected: Boolean,
    val background: ShareBackground
)
