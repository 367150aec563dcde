/*
 * Shows the detail screen for one saved run, identified by the id passed in its intent. onCreate
 * builds a SavedRunOverviewViewModel for that id, subscribes to its LiveData streams and wires the
 * close, share and award-close buttons back to it. When overview data arrives, the whole
 * RecyclerView list is rebuilt in a fixed section order. Clicks from the adapter and the options
 * menu fragment are forwarded to the view model, which answers through the observed streams by
 * showing dialogs, the award overlay, the map or the share screen, or by closing.
 */
package be.meltemex.start2run.ui.history.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import be.meltemex.start2run.R
import be.meltemex.start2run.model.AwardWrapper
import be.meltemex.start2run.model.EarnedAward
import be.meltemex.start2run.model.RunSessionWayPointsWrapper
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.history.fragment.SavedRunOptionsMenuFragment
import be.meltemex.start2run.ui.history.list.SavedRunOverviewAdapter
import be.meltemex.start2run.ui.history.model.HeartRateStatsListItem
import be.meltemex.start2run.ui.history.model.RunSessionStatsListItem
import be.meltemex.start2run.ui.history.viewmodel.SavedRunOverviewViewModel
import be.meltemex.start2run.ui.session.activity.ShareActivity
import be.meltemex.start2run.ui.trainings.model.SegmentWrapper
import be.meltemex.start2run.views.Dialog
import be.nextapps.core.ui.list.ListItem
import kotlinx.android.synthetic.main.activity_saved_run_overview.*

class SavedRunOverviewActivity : BaseActivity(), SavedRunOverviewAdapter.SavedRunOverviewAdapterListener,
                                 SavedRunOptionsMenuFragment.OptionsMenuClickListener {

    companion object {
        /**
         * The one key shared by getIntent and onCreate, so the id written and the id read always
         * match.
         */
        private const val EXTRA_RUN_SESSION_ID = "runSessionId"

        /**
         * Builds the only intent form this screen reads; a caller that leaves out the extra gets
         * session id 0.
         */
        fun getIntent(context: Context, runSessionId: Int): Intent {
            return Intent(context, SavedRunOverviewActivity::class.java).apply {
                putExtra(EXTRA_RUN_SESSION_ID, runSessionId)
            }
        }
    }

    // Assigned in onCreate before any observer or click listener can use it; reading it earlier
    // throws UninitializedPropertyAccessException.
    private lateinit var viewModel: SavedRunOverviewViewModel
    private lateinit var adapter: SavedRunOverviewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_run_overview)

        // A missing extra yields 0, which is handed to the factory unchanged.
        val runSessionId = intent.getIntExtra(EXTRA_RUN_SESSION_ID, 0)

        // ViewModelProvider keeps one instance per activity across configuration changes, so the
        // factory and its id only matter the first time.
        viewModel = ViewModelProvider(this, SavedRunOverviewViewModel.Factory(runSessionId))
            .get(SavedRunOverviewViewModel::class.java)
        onViewModelReady(viewModel)

        // Observe view model
        viewModel.loadingLiveData.observe(this, this::onLoadingChanged)
        // The Unit-typed streams are signals: their value is ignored and only the arrival of an
        // event matters.
        viewModel.closeScreenLiveData.observe(this, this::onCloseScreen)
        viewModel.savedRunOverviewLiveData.observe(this, this::onSavedRunOverviewDataChanged)
        viewModel.optionsLiveData.observe(this, this::onOptionsChanged)
        viewModel.showDeleteConfirmationLiveData.observe(this, this::onShowDeleteConfirmation)
        viewModel.navigationLiveData.observe(this, this::onNavigationRequested)
        viewModel.awardWrapperLiveData.observe(this, this::onAwardWrapperChanged)
        viewModel.closeAwardLiveData.observe(this, this::onCloseAward)
        viewModel.showMapLiveData.observe(this, this::onShowMap)

        // Set up recycler view
        this.adapter = SavedRunOverviewAdapter(this)
        // LiveData delivers to observers only once the activity is started, so the adapter is
        // attached before the first data can arrive.
        recyclerViewSavedRunOverview.layoutManager = LinearLayoutManager(this)
        recyclerViewSavedRunOverview.adapter = adapter

        // Set up menu buttons
        buttonClose.setOnClickListener {
            viewModel.onCloseClicked()
        }

        buttonShare.setOnClickListener {
            viewModel.onShareClicked()
        }

        awardView.onCloseClickedListener = {
            viewModel.onCloseAwardClicked()
        }
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        // GONE rather than INVISIBLE, so the loading view takes no layout space while hidden.
        viewLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    // Each emission replaces the whole list. A session with no awards, no heart-rate trace and no
    // training gives four items: map, info, statistics title and statistics. Awards, active
    // heart-rate data and a training with three segments would add 2 + 2 + 4, giving 12 items.
    private fun onSavedRunOverviewDataChanged(savedRunOverviewWrapper: RunSessionWayPointsWrapper) {
        // The order items are added here is the order they appear on screen. The header type carries every
        // section title, so titles differ only by their string.
        val listItems = mutableListOf<ListItem>()

        // Map
        listItems.add(ListItem(
            SavedRunOverviewAdapter.VIEW_TYPE_MAP,
            savedRunOverviewWrapper
        ))

        // Header
        listItems.add(ListItem(
            SavedRunOverviewAdapter.VIEW_TYPE_INFO,
            savedRunOverviewWrapper.runSession
        ))

        // Section title: medals
        if (savedRunOverviewWrapper.runSession.earnedAwards.isNotEmpty()) {
            // Title
            listItems.add(ListItem(
                SavedRunOverviewAdapter.VIEW_TYPE_HEADER,
                getString(R.string.trainingSessionDetail_sectionTitle_medals)
            ))

            // Medals
            listItems.add(ListItem(
                SavedRunOverviewAdapter.VIEW_TYPE_AWARDS,
                savedRunOverviewWrapper.runSession.earnedAwards
            ))
        }

        // Section title: statistics
        listItems.add(ListItem(
            SavedRunOverviewAdapter.VIEW_TYPE_HEADER,
            getString(R.string.trainingSessionDetail_sectionTitle_statistics)
        ))

        // Run session stats list item
        listItems.add(ListItem(
            SavedRunOverviewAdapter.VIEW_TYPE_STATISTICS,
            RunSessionStatsListItem(
                savedRunOverviewWrapper.runSession,
                savedRunOverviewWrapper.heartRateTraceData?.activeTimes?.isNotEmpty() != true
            )
        ))

        // Heart rate data
        val heartRateTraceData = savedRunOverviewWrapper.heartRateTraceData
        // Trace data with no active times adds no heart-rate section, and the stats item above was
        // built with the flag true in that case, as it is whenever this section is left out.
        if (heartRateTraceData != null && heartRateTraceData.activeTimes.isNotEmpty()) {
            // Title and chart are added together, so a heart-rate title never appears without its
            // chart.
            listItems.add(ListItem(
                SavedRunOverviewAdapter.VIEW_TYPE_HEADER,
                getString(R.string.heartRate_title)
            ))

            // Average and maximum heart rate come from the session itself, not from the trace.
            listItems.add(ListItem(
                SavedRunOverviewAdapter.VIEW_TYPE_CHART,
                HeartRateStatsListItem(
                    heartRateTraceData,
                    savedRunOverviewWrapper.runSession.averageHeartRate,
                    savedRunOverviewWrapper.runSession.maxHeartRate
                )
            ))
        }

        // Course
        val training = savedRunOverviewWrapper.runSession.training
        // Without a training the course section, title included, is left out.
        if (training != null) {
            // Title
            listItems.add(ListItem(
                SavedRunOverviewAdapter.VIEW_TYPE_HEADER,
                getString(R.string.trainingSessionDetail_sectionTitle_course)
            ))

            // Line heights
            val lineHeights = training.getSegmentLineHeights(
                resources.getDimension(R.dimen.line_indicator_min_height),
                resources.getDimension(R.dimen.line_indicator_max_height)
            )

            // Segments
            training.segments.forEach { segment ->
                listItems.add(ListItem(
                    SavedRunOverviewAdapter.VIEW_TYPE_SEGMENT,
                    SegmentWrapper(segment, lineHeights[segment.intensityWeight]?.toInt() ?: 0)
                ))
            }
        }

        // The adapter gets the complete new list; no per-item change is computed here.
        adapter.setData(listItems)
    }

    // The parameter only matches the observer signature; any event closes the screen.
    private fun onCloseScreen(unit: Unit?) {
        finish()
    }

    private fun onAwardWrapperChanged(awardWrapper: AwardWrapper?) {
        // A null wrapper skips setAward, so the overlay keeps its last content while hidden.
        if (awardWrapper != null) {
            awardView.setAward(awardWrapper.earnedAward, awardWrapper.award, awardWrapper.runSession)
        }

        // Visibility follows nullness: a wrapper shows the overlay and null hides it.
        awardView.visibility = if (awardWrapper != null) View.VISIBLE else View.GONE
    }

    // Hides the overlay without clearing awardWrapperLiveData.
    private fun onCloseAward(unit: Unit?) {
        awardView.visibility = View.GONE
    }

    private fun onOptionsChanged(unit: Unit?) {
        // A new menu fragment is created and shown with no tag on every emission.
        SavedRunOptionsMenuFragment.newInstance().also { fragment ->
            fragment.show(supportFragmentManager, null)
        }
    }

    private fun onShowDeleteConfirmation(unit: Unit?) {
        // Only the positive button calls back into the view model; no callback is attached to
        // cancel.
        Dialog(this)
            .setMessage(R.string.runSessionDetail_deleteConfirmation_message)
            .setPositiveButton(R.string.runSessionDetail_deleteConfirmation_positive) {
                viewModel.onDeleteConfirmed()
            }
            .setNegativeButton(R.string.general_button_cancel)
            .show()
    }

    // Only the Share case starts an activity; it passes the session and its waypoints from the
    // navigation event.
    private fun onNavigationRequested(navigation: SavedRunOverviewViewModel.Navigation) {
        when (navigation) {
            is SavedRunOverviewViewModel.Navigation.Share -> startActivity(
                ShareActivity.getIntent(this, navigation.runSession, navigation.wayPoints)
            )
        }
    }

    // Opens the map screen for the id emitted by the view model, which is not necessarily the
    // intent extra.
    private fun onShowMap(runSessionId: Int) {
        startActivity(SavedRunMapActivity.getIntent(this, runSessionId))
    }

    // Options menu taps are routed through the view model, which then emits on optionsLiveData.
    override fun onOptionsClicked() {
        viewModel.onOptionsClicked()
    }

    // The view model decides what to show for the award and emits on awardWrapperLiveData.
    override fun onEarnedAwardClicked(earnedAward: EarnedAward) {
        viewModel.onAwardClicked(earnedAward)
    }

    // Map clicks from the adapter reach onShowMap only through the view model's showMapLiveData.
    override fun onMapClicked() {
        viewModel.onMapClicked()
    }

    // This only asks the view model; deletion waits for the confirmation dialog's positive button.
    override fun onDeleteClicked() {
        viewModel.onDeleteClicked()
    }

}
