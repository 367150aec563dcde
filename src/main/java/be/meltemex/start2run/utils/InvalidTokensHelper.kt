package be.meltemex.start2run.utils

import android.content.Context
import be.meltemex.start2run.R
import be.meltemex.start2run.views.Dialog

class InvalidTokensHelper private constructor() {

    private var invalidTokensDialog: Dialog? = null

    fun showInvalidTokensDialog(context: Context, onUnderstood: () -> Unit) {
        // As with the locked-account dialog, a new dialog is built only when none is showing, so
        // several calls failing on the same expired session show one dialog.
        if (invalidTokensDialog?.isShowing != true) {
            invalidTokensDialog = Dialog(context)
                .setMessage(R.string.general_error_invalidTokens)
                .setPositiveButton(R.string.general_understood) { onUnderstood() }
                .setCancelable(false)
            invalidTokensDialog?.show()
        }
    }

    companion object {
        private var instance: InvalidTokensHelper? = null

        fun getInstance(): InvalidTokensHelper {
            return instance ?: InvalidTokensHelper().also { instance = it }
        }
    }
}
