/*
 * Shows the treadmill disclaimer screen and passes its close and accept taps to a
 * TreadmillDisclaimerViewModel. The view model answers by posting Navigation values through
 * navigationLiveData, which the activity observes and handles by finishing itself on Close.
 */
package be.meltemex.start2run.ui.treadmill.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.treadmill.viewmodel.TreadmillDisclaimerViewModel

class TreadmillDisclaimerActivity : BaseActivity() {
    companion object {
        fun getIntent(context: Context): Intent = Intent(context, TreadmillDisclaimerActivity::class.java)
    }

    private lateinit var viewModel: TreadmillDisclaimerViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_treadmill_disclaimer)
        // The Factory builds the view model, and ViewModelProvider keeps returning the same
        // instance for this activity across configuration changes, so its state survives a
        // rotation.
        viewModel = ViewModelProvider(this, TreadmillDisclaimerViewModel.Factory()).get(TreadmillDisclaimerViewModel::class.java)
        onViewModelReady(viewModel)
        viewModel.navigationLiveData.observe(this) { onNavigationRequested(it) }

        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { viewModel.onCloseClicked() }
        findViewById<Button>(R.id.buttonAccept).setOnClickListener { viewModel.onAcceptClicked() }
    }

    private fun onNavigationRequested(navigation: TreadmillDisclaimerViewModel.Navigation) {
        // Close is the only Navigation case handled here.
        when (navigation) {
            is TreadmillDisclaimerViewModel.Navigation.Close -> finish()
        }
    }
}
