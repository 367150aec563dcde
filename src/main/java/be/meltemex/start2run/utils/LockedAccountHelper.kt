/*
 * Shows a non-cancelable dialog with an error message whose OK button runs the given log-out
 * callback. The dialog lives in one shared instance from getInstance, so setLoading and
 * dismissDialog act on the dialog that showLockedAccountDialog created.
 */
package be.meltemex.start2run.utils

import android.content.Context
import be.meltemex.start2run.R
import be.meltemex.start2run.views.Dialog

class LockedAccountHelper private constructor() {

    private var lockedAccountDialog: Dialog? = null

    fun showLockedAccountDialog(context: Context, errorMessage: String, onLogOutClicked: () -> Unit) {
        // A call while the dialog is still showing does nothing, so repeated errors don't stack
        // dialogs; once it is dismissed, the next call builds a new one.
        if (lockedAccountDialog == null || lockedAccountDialog?.isShowing != true) {
            lockedAccountDialog = Dialog(context)
                .setMessage(null, errorMessage)
                .setPositiveButton(R.string.general_button_ok) { onLogOutClicked() }
                .setCancelable(false)
                .noAutoDismiss()
            lockedAccountDialog?.show()
        }
    }

    fun setLoading(isLoading: Boolean) {
        lockedAccountDialog?.setLoading(isLoading)
    }

    fun dismissDialog() {
        lockedAccountDialog?.dismiss()
    }

    companion object {
        private var instance: LockedAccountHelper? = null

        fun getInstance(): LockedAccountHelper {
            return instance ?: LockedAccountHelper().also { instance = it }
        }
    }
}
