/*
 * Shows the details of one training. It reads the training and scheme ids from the launching
 * intent, builds a TrainingDetailViewModel through its factory, and observes its LiveData to
 * update a loading overlay, navigation, the segment list and the previous/next buttons. Button
 * clicks and the adapter's subscription callback go back to the view model, so view state comes
 * only from its LiveData. The adapter is created after the observers are registered, which works
 * because LiveData delivers values only once the activity is started, after onCreate returns.
 */
package be.meltemex.start2run.ui.trainings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.onboarding.activity.SubscriptionActivity
import be.meltemex.start2run.ui.trainings.list.SegmentAdapter
import be.meltemex.start2run.ui.trainings.model.SegmentWrapper
import be.meltemex.start2run.ui.trainings.viewmodel.TrainingDetailViewModel
import be.meltemex.start2run.utils.ListDecorationHelper
import be.nextapps.core.ui.list.ListItem

class TrainingDetailActivity : BaseActivity(), SegmentAdapter.DetailClickListener {

    companion object {
        private const val EXTRA_TRAINING_ID = "trainingId"
        private const val EXTRA_SCHEME_ID = "schemeId"

        /**
         * Stores both ids as Int extras under the same keys that onCreate reads back.
         */
        fun getIntent(context: Context, trainingId: Int, schemeId: Int): Intent {
            return Intent(context, TrainingDetailActivity::class.java).apply {
                putExtra(EXTRA_TRAINING_ID, trainingId)
                putExtra(EXTRA_SCHEME_ID, schemeId)
            }
        }
    }

    private lateinit var adapter: SegmentAdapter
    private lateinit var viewModel: TrainingDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_training_detail)
        // A missing extra falls back to 0, which is passed to the factory unchanged.
        val trainingId = intent.getIntExtra(EXTRA_TRAINING_ID, 0)
        val schemeId = intent.getIntExtra(EXTRA_SCHEME_ID, 0)

        val factory = TrainingDetailViewModel.Factory(trainingId, schemeId)
        viewModel = ViewModelProvider(this, factory).get(TrainingDetailViewModel::class.java)
        onViewModelReady(viewModel)

        viewModel.loadingLiveData.observe(this, Observer { onLoadingChanged(it) })
        viewModel.navigationLiveData.observe(this, Observer { onNavigationRequested(it) })
        viewModel.listDataLiveData.observe(this, Observer { onListDataChanged(it) })
        viewModel.previousEnabledLiveData.observe(this, Observer { onPreviousEnabledChanged(it) })
        viewModel.nextEnabledLiveData.observe(this, Observer { onNextEnabledChanged(it) })

        findViewById<ImageButton>(R.id.buttonPrevious).setOnClickListener { viewModel.onPreviousClicked() }
        findViewById<ImageButton>(R.id.buttonNext).setOnClickListener { viewModel.onNextClicked() }
        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { viewModel.onCloseClicked() }

        adapter = SegmentAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerViewTrainingDetail).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerViewTrainingDetail).addItemDecoration(ListDecorationHelper.createTrainingDetailDecoration(this))
    }

    override fun onShowSubscriptionsClicked() {
        viewModel.onShowSubscriptionsClicked()
    }

    override fun onSchemeClicked() {
    }

    override fun onTrainingClicked() {
    }

    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    private fun onLoadingChanged(isLoading: Boolean) {
        val viewLoading = findViewById<View>(R.id.viewLoading)
        viewLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Subscriptions opens SubscriptionActivity on top of this one, and Close finishes this
     * activity.
     */
    private fun onNavigationRequested(navigation: TrainingDetailViewModel.Navigation) {
        when (navigation) {
            is TrainingDetailViewModel.Navigation.Subscriptions -> startActivity(SubscriptionActivity.getIntent(this))
            is TrainingDetailViewModel.Navigation.Close -> finish()
        }
    }

    /**
     * Rebuilds the whole list on every emission. An optional no-subscription row comes first.
     * Then, only when a training is present, come an info row with its description, a section
     * header and one row per segment. With no training and no banner, the adapter receives an
     * empty list.
     */
    private fun onListDataChanged(listData: TrainingDetailViewModel.ListData) {
        findViewById<TextView>(R.id.textViewSchemeName).text = listData.schemeName
        findViewById<TextView>(R.id.textViewTrainingName).text = listData.trainingName

        val items = mutableListOf<ListItem>()
        if (listData.showNoSubscription) {
            items.add(ListItem(SegmentAdapter.VIEW_TYPE_NO_SUBSCRIPTION, null))
        }

        listData.training?.let { training ->
            val minHeight = resources.getDimension(R.dimen.line_indicator_min_height)
            val maxHeight = resources.getDimension(R.dimen.line_indicator_max_height)
            // The heights map is keyed by intensity weight and computed within the range set by
            // the two dimension resources.
            val heights = training.getSegmentLineHeights(minHeight, maxHeight)
            items.add(ListItem(SegmentAdapter.VIEW_TYPE_INFO, training.description))
            items.add(ListItem(SegmentAdapter.VIEW_TYPE_HEADER, getString(R.string.trainingDetail_process_title)))
            // A segment whose weight is missing from the map gets height 0. toInt truncates, so a
            // height of 24.7f becomes 24.
            items.addAll(training.segments.map { ListItem(SegmentAdapter.VIEW_TYPE_SEGMENT, SegmentWrapper(it, heights[it.intensityWeight]?.toInt() ?: 0)) })
        }

        adapter.setData(items)
    }

    private fun onNextEnabledChanged(isEnabled: Boolean) {
        findViewById<ImageButton>(R.id.buttonNext).run {
            // The explicit this is needed because the parameter shadows the button's isEnabled
            // property.
            this.isEnabled = isEnabled
            // A disabled button is dimmed to half opacity, and enabling it restores full opacity.
            alpha = if (isEnabled) 1f else 0.5f
        }
    }

    private fun onPreviousEnabledChanged(isEnabled: Boolean) {
        findViewById<ImageButton>(R.id.buttonPrevious).run {
            // Mirrors the next-button handling so both arrows look and behave the same.
            this.isEnabled = isEnabled
            alpha = if (isEnabled) 1f else 0.5f
        }
    }

}
