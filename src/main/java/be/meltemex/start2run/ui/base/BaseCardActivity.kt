/*
 * Each finish call closes the activity and then applies the bottom-edge enter and exit
 * transitions.
 */
package be.meltemex.start2run.ui.base

import be.meltemex.start2run.R

abstract class BaseCardActivity : BaseActivity() {
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.enter_from_bottom, R.anim.exit_to_bottom)
    }
}
