/*
 * Shows the detail and settings screen for one training in a scheme, letting the user change the
 * scheme or training, view subscriptions, or start a run. onCreate reads the ids from the
 * launching intent, builds the view model through its factory, then observes its LiveData streams
 * to redraw the list, title and buttons. Button taps and adapter callbacks only forward to the
 * view model. The view model answers with Navigation values, which this activity turns into
 * selection screens opened for result, whose picks come back through onActivityResult, or into
 * finishing with a result for the caller.
 */
package be.meltemex.start2run.ui.trainings.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.onboarding.activity.SubscriptionActivity
import be.meltemex.start2run.ui.trainings.list.SegmentAdapter
import be.meltemex.start2run.ui.trainings.model.SegmentWrapper
import be.meltemex.start2run.ui.trainings.model.TrainingDetailSelectionListItem
import be.meltemex.start2run.ui.trainings.viewmodel.TrainingSettingsViewModel
import be.meltemex.start2run.utils.ListDecorationHelper
import be.nextapps.core.ui.list.ListItem
import be.nextapps.core.ui.views.LoadingButton
import kotlinx.android.synthetic.main.activity_training_settings.*

class TrainingSettingsActivity : BaseActivity(), SegmentAdapter.DetailClickListener {

    // Both fields are assigned in onCreate. LiveData delivers to observers only once the activity
    // is started, so the adapter is in place before onListDataChanged first runs.
    private lateinit var viewModel: TrainingSettingsViewModel
    private lateinit var adapter: SegmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_training_settings)

        // Missing extras fall back to 0 and false; getIntent always writes all three.
        val trainingId = intent.getIntExtra(EXTRA_TRAINING_ID, 0)
        val schemeId = intent.getIntExtra(EXTRA_SCHEME_ID, 0)
        val openedFromOtherSetting = intent.getBooleanExtra(EXTRA_OPENED_FROM_OTHER_SETTING, false)

        // ViewModelProvider reuses an existing instance across configuration changes, so the
        // factory arguments take effect only when the view model is first created.
        viewModel = TrainingSettingsViewModel.Factory(trainingId, schemeId, openedFromOtherSetting)
            .let { ViewModelProvider(this, it).get(TrainingSettingsViewModel::class.java) }
            .also { onViewModelReady(it) }

        viewModel.loadingLiveData.observe(this, Observer(::onLoadingChanged))
        viewModel.navigationLiveData.observe(this, Observer(::onNavigationRequested))
        viewModel.listDataLiveData.observe(this, Observer(::onListDataChanged))
        viewModel.actionTypeLiveData.observe(this, Observer(::onActionTypeChanged))
        viewModel.isCurrentTrainingLiveData.observe(this, Observer(::onIsCurrentTrainingChanged))
        viewModel.backButtonVisibleLiveData.observe(this, Observer(::onBackButtonVisibleChanged))

        // Buttons only report taps; which ones are visible is decided in onActionTypeChanged and
        // onBackButtonVisibleChanged.
        buttonBack.setOnClickListener { viewModel.onBackClicked() }
        buttonClose.setOnClickListener { viewModel.onCloseClicked() }
        buttonCancel.setOnClickListener { viewModel.onCancelClicked() }
        buttonSelect.setOnClickListener { viewModel.onSelectClicked() }
        buttonStartRun.setOnClickListener { viewModel.onStartRunClicked() }

        adapter = SegmentAdapter(this)
        recyclerViewTrainingDetail.adapter = adapter
        recyclerViewTrainingDetail.addItemDecoration(ListDecorationHelper.createTrainingDetailDecoration(this))
    }

    // The request codes match those passed to startActivityForResult in onNavigationRequested.
    // Picks are forwarded only on RESULT_OK, and null data or a missing extra becomes id 0.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            REQUEST_SCHEME -> if(resultCode == Activity.RESULT_OK){
                val schemeId = data?.getIntExtra(SchemeSelectionActivity.RESULT_SCHEME_ID, 0) ?: 0
                viewModel.onSchemeSelected(schemeId)
            }

            REQUEST_TRAINING -> if(resultCode == Activity.RESULT_OK){
                val trainingId = data?.getIntExtra(TrainingSelectionActivity.RESULT_TRAINING_ID, 0) ?: 0
                viewModel.onTrainingSelected(trainingId)
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Adapter row callbacks go straight to the view model, which replies through
    // navigationLiveData.
    override fun onSchemeClicked() {
        viewModel.onSchemeClicked()
    }

    override fun onTrainingClicked() {
        viewModel.onTrainingClicked()
    }

    override fun onShowSubscriptionsClicked() {
        viewModel.onShowSubscriptionsClicked()
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        viewLoading.visibility = if(isLoading) View.VISIBLE else View.GONE
    }

    // Each case maps to a screen action. The two selection lists pass the current choice so it can
    // be shown as selected.
    private fun onNavigationRequested(navigation: TrainingSettingsViewModel.Navigation) {
        when (navigation) {
            is TrainingSettingsViewModel.Navigation.SchemeList -> startActivityForResult(
                SchemeSelectionActivity.getIntent(this, navigation.selectedSchemeId),
                REQUEST_SCHEME
            )
            is TrainingSettingsViewModel.Navigation.TrainingList -> startActivityForResult(
                TrainingSelectionActivity.getIntent(this, navigation.schemeId, navigation.selectedTrainingId),
                REQUEST_TRAINING
            )
            is TrainingSettingsViewModel.Navigation.Subscriptions -> startActivity(SubscriptionActivity.getIntent(this))
            is TrainingSettingsViewModel.Navigation.Close -> finish()
            is TrainingSettingsViewModel.Navigation.CloseFlow -> {
                // Tells the caller to close the whole flow as well
                val intent = Intent()
                // The flag travels on a canceled result, so a caller that checks only RESULT_OK
                // sees no training to start.
                intent.putExtra("close", true)
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
            is TrainingSettingsViewModel.Navigation.CloseWithResult -> {
                // RESULT_OK carries the chosen training under RESULT_TRAINING_TO_START for the
                // launching screen.
                val intent = Intent()
                intent.putExtra(RESULT_TRAINING_TO_START, navigation.training)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    // The whole list is rebuilt on every emission, in a fixed order: the selection row, the
    // optional empty and no-subscription rows, then info, header and segments when a training is
    // present. For example, a training with 3 segments and both flags off gives 1 + 1 + 1 + 3 = 6
    // items.
    private fun onListDataChanged(listData: TrainingSettingsViewModel.ListData) {
        val adapterItems = mutableListOf<ListItem>()

        adapterItems.add(ListItem(SegmentAdapter.VIEW_TYPE_SELECTION, TrainingDetailSelectionListItem(listData.trainingName, listData.schemeName)))

        if(listData.showEmpty){
            adapterItems.add(ListItem(SegmentAdapter.VIEW_TYPE_EMPTY, null))
        }

        if(listData.showNoSubscription){
            adapterItems.add(ListItem(SegmentAdapter.VIEW_TYPE_NO_SUBSCRIPTION, null))
        }

        listData.training?.let {
            val minHeight = resources.getDimension(R.dimen.line_indicator_min_height)
            val maxHeight = resources.getDimension(R.dimen.line_indicator_max_height)

            // Heights are computed between the two dimension bounds and looked up by each
            // segment's intensityWeight.
            val heights = it.getSegmentLineHeights(minHeight, maxHeight)

            adapterItems.add(ListItem(SegmentAdapter.VIEW_TYPE_INFO, it.description))
            adapterItems.add(ListItem(SegmentAdapter.VIEW_TYPE_HEADER, getString(R.string.trainingDetail_process_title)))

            // A weight with no entry in heights gives a line height of 0 rather than failing.
            val segments = it.segments.map { segment ->
                ListItem(
                    SegmentAdapter.VIEW_TYPE_SEGMENT,
                    SegmentWrapper(segment, heights[segment.intensityWeight]?.toInt() ?: 0)
                )
            }

            adapterItems.addAll(segments)
        }

        adapter.setData(adapterItems)
    }

    // StartRun shows only the start button; SelectTraining and None show select and cancel. Any
    // other action type hides all three.
    private fun onActionTypeChanged(actionType: TrainingSettingsViewModel.ActionType) {
        val isSelectOrNone = actionType is TrainingSettingsViewModel.ActionType.SelectTraining || actionType is TrainingSettingsViewModel.ActionType.None

        buttonStartRun.visibility = if(actionType is TrainingSettingsViewModel.ActionType.StartRun) View.VISIBLE else View.GONE
        buttonSelect.visibility = if(isSelectOrNone) View.VISIBLE else View.GONE
        buttonCancel.visibility = if(isSelectOrNone) View.VISIBLE else View.GONE

        // The start button shows its loading state only while a StartRun action is loading; every
        // other emission stops it.
        if(actionType is TrainingSettingsViewModel.ActionType.StartRun && actionType.isLoading){
            buttonStartRun.startLoading("")
        }else{
            buttonStartRun.stopLoading()
        }
    }

    // The title tells whether the shown training is the user's current one or another one.
    private fun onIsCurrentTrainingChanged(isCurrentTraining: Boolean) {
        textViewTitle.text = getString(if(isCurrentTraining) R.string.trainingDetail_titleCurrentTraining else R.string.trainingDetail_titleOtherTraining)
    }

    private fun onBackButtonVisibleChanged(isBackButtonVisible: Boolean) {
        buttonBack.visibility = if(isBackButtonVisible) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Private extra keys are written only by getIntent, so callers must launch through it.
         */
        private const val EXTRA_TRAINING_ID = "trainingId"
        private const val EXTRA_SCHEME_ID = "schemeId"
        private const val EXTRA_OPENED_FROM_OTHER_SETTING = "openedFromOtherSetting"
        /**
         * Public, so callers can read the training to start from this activity's result.
         */
        const val RESULT_TRAINING_TO_START = "trainingToStart"

        /**
         * openedFromOtherSetting defaults to false for callers that don't pass it.
         */
        fun getIntent(context: Context, trainingId: Int, schemeId: Int, openedFromOtherSetting: Boolean = false): Intent =
            Intent(context, TrainingSettingsActivity::class.java).apply {
                putExtra(EXTRA_TRAINING_ID, trainingId)
                putExtra(EXTRA_SCHEME_ID, schemeId)
                putExtra(EXTRA_OPENED_FROM_OTHER_SETTING, openedFromOtherSetting)
            }

        /**
         * Distinct codes let onActivityResult tell scheme picks from training picks. Any other
         * code goes to the superclass.
         */
        private const val REQUEST_SCHEME = 1
        private const val REQUEST_TRAINING = 2
    }
}
