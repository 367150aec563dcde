/*
 * Shows the heart rate monitor info screen and hands all decisions to a view model. The launcher's
 * flag goes through an intent extra into the view model factory. The activity then only mirrors
 * the view model's LiveData. It shows or hides the back button and finishes on navigation events,
 * adding a cancelled result with a "close" extra when the whole flow must end.
 */
package be.meltemex.start2run.ui.heartrate.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.heartrate.viewmodel.HeartRateMonitorInfoViewModel

class HeartRateMonitorInfoActivity : BaseActivity() {

  companion object {
    private const val EXTRA_OPENED_FROM_OTHER_SETTING = "openedFromOtherSetting"

    /**
     * The default of false matches the fallback in onCreate, so callers that omit the flag get the
     * same behaviour.
     */
    fun getIntent(
      context: Context,
      openedFromOtherSetting: Boolean = false
    ): Intent {
      return Intent(context, HeartRateMonitorInfoActivity::class.java).apply {
        putExtra(EXTRA_OPENED_FROM_OTHER_SETTING, openedFromOtherSetting)
      }
    }
  }

  private lateinit var viewModel: HeartRateMonitorInfoViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_heart_rate_monitor_info)

    val openedFromOtherSetting =
      intent.getBooleanExtra(EXTRA_OPENED_FROM_OTHER_SETTING, false)
    val factory =
      HeartRateMonitorInfoViewModel.Factory(
        openedFromOtherSetting = openedFromOtherSetting
      )

    viewModel =
      ViewModelProvider(this, factory).get(HeartRateMonitorInfoViewModel::class.java)
    onViewModelReady(viewModel)

    // These observers are bound to this activity's lifecycle, so updates arrive only while it is
    // at least started.
    viewModel.backButtonVisibleLiveData.observe(this) {
      onBackButtonVisibleChanged(visible = it)
    }
    viewModel.navigationLiveData.observe(this) { onNavigationRequested(navigation = it) }

    // Clicks are only forwarded, and the screen closes only when navigationLiveData emits.
    findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { viewModel.onBackClicked() }
    findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { viewModel.onCloseClicked() }
  }

  private fun onBackButtonVisibleChanged(visible: Boolean) {
    // GONE rather than INVISIBLE, so the hidden button takes no layout space.
    findViewById<ImageButton>(R.id.buttonBack).visibility = if (visible) View.VISIBLE else View.GONE
  }

  private fun onNavigationRequested(navigation: HeartRateMonitorInfoViewModel.Navigation) {
    when (navigation) {
      is HeartRateMonitorInfoViewModel.Navigation.CloseScreen -> {
        finish()
      }
      is HeartRateMonitorInfoViewModel.Navigation.CloseFlow -> {
        // Tells the caller to close the whole flow as well
        Intent().apply {
          putExtra("close", true)
          // setResult must run before finish() for the result to be delivered; a CloseScreen
          // ending sets no result, so it has no "close" extra.
          setResult(Activity.RESULT_CANCELED, this)
        }
        finish()
      }
    }
  }
}
