/*
 * Lets the user pick a training within a scheme and hands the choice back to the screen that
 * launched it. The scheme id and preselected training id come from the launch intent and go into a
 * view model built by its factory. The activity then observes the view model's live data to close,
 * show loading, render the list, open the options menu and show messages. Back, options, list and
 * menu taps are all forwarded to the view model. The activity itself finishes only when one of the
 * two close streams fires, and a chosen training id is returned as a RESULT_OK extra.
 */
package be.meltemex.start2run.ui.trainings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.ui.base.BaseCardActivity
import be.meltemex.start2run.ui.general.MenuFragment
import be.meltemex.start2run.ui.trainings.list.TrainingAdapter
import be.meltemex.start2run.ui.trainings.viewmodel.TrainingSelectionViewModel
import be.meltemex.start2run.utils.ListDecorationHelper
import be.meltemex.start2run.views.Dialog
import be.nextapps.core.ui.list.ListItem

class TrainingSelectionActivity : BaseCardActivity(), TrainingAdapter.TrainingAdapterListener, MenuFragment.MenuClickListener {

    companion object {

        private const val EXTRA_SCHEME_ID = "schemeId"
        private const val EXTRA_SELECTED_TRAINING_ID = "selectedTrainingId"

        const val RESULT_TRAINING_ID = "trainingId"

        /**
         * Builds the launch intent with both extras that onCreate reads, so callers should start
         * the screen through this rather than a bare intent.
         */
        fun getIntent(
            context: Context,
            schemeId: Int,
            selectedTrainingId: Int
        ): Intent {
            return Intent(context, TrainingSelectionActivity::class.java).apply {
                putExtra(EXTRA_SCHEME_ID, schemeId)
                putExtra(EXTRA_SELECTED_TRAINING_ID, selectedTrainingId)
            }
        }
    }

    private lateinit var viewModel: TrainingSelectionViewModel

    private lateinit var adapter: TrainingAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_training_selection)

        // Argument(s)
        val schemeId: Int = intent.getIntExtra(EXTRA_SCHEME_ID, 0)
        // A missing extra falls back to 0, and that 0 is passed unchanged to the factory.
        val selectedTrainingId: Int = intent.getIntExtra(EXTRA_SELECTED_TRAINING_ID, 0)

        // View model
        val viewModelFactory = TrainingSelectionViewModel.Factory(schemeId, selectedTrainingId)
        // ViewModelProvider returns the instance already kept for this activity if there is one,
        // so after a configuration change the factory arguments are not applied again.
        viewModel = ViewModelProvider(this, viewModelFactory).get(TrainingSelectionViewModel::class.java)

        // Standard live data observers
        onViewModelReady(viewModel)

        // Each observer is tied to this activity's lifecycle, so updates arrive only while it is
        // active and stop once it is destroyed.
        viewModel.closeScreenLiveData.observe(this, Observer { onCloseScreen() })
        viewModel.closeScreenWithResultLiveData.observe(this, Observer { onCloseScreenWithResult(it) })
        viewModel.loadingLiveData.observe(this, Observer { onLoadingChanged(it) })
        viewModel.trainingCategoriesLiveData.observe(this, Observer { onTrainingCategoriesChanged(it) })
        viewModel.showOptionsLiveData.observe(this, Observer { onShowOptions() })
        viewModel.messageLiveData.observe(this, Observer { onMessage(it) })

        // UI
        findViewById<ImageButton>(R.id.buttonBack).apply {
            // Back does not call finish here; the screen only closes through the close streams
            // observed above.
            setOnClickListener { viewModel.onBackPressed() }
        }

        findViewById<ImageButton>(R.id.buttonOptions).apply {
            setOnClickListener { viewModel.onOptionsClicked() }
        }

        // Adapter
        adapter = TrainingAdapter(this)

        // Recycler view (details)
        findViewById<RecyclerView>(R.id.listSchemeDetails).apply {

            // Adapter
            adapter = this@TrainingSelectionActivity.adapter

            // Item decoration
            addItemDecoration(ListDecorationHelper.createTrainingsDecoration(this@TrainingSelectionActivity))
        }
    }

    /**
     * Callback from TrainingAdapter; the view model decides what a tap on a training leads to.
     */
    override fun onTrainingClicked(training: Training) {
        viewModel.onTrainingClicked(training)
    }

    /**
     * Only the clear progress item is handled; any other menu id is ignored.
     */
    override fun onMenuItemClicked(menuItemId: Int) {
        when (menuItemId) {

            R.id.action_clear_progress -> {
                viewModel.onClearProgressClicked()
            }
        }
    }

    private fun onCloseScreen() {
        finish()
    }

    /**
     * The result intent carries only the training id under RESULT_TRAINING_ID, and the caller
     * reads it from its activity result.
     */
    private fun onCloseScreenWithResult(trainingId: Int) {

        // Intent
        val intent = Intent().apply {
            putExtra(RESULT_TRAINING_ID, trainingId)
        }

        // Result
        setResult(RESULT_OK, intent)

        // Finish
        finish()
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        // GONE rather than INVISIBLE means the loading view takes no layout space while hidden.
        findViewById<View>(R.id.viewLoading).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun onTrainingCategoriesChanged(trainingCategoryWrapper: TrainingSelectionViewModel.TrainingCategoryWrapper) {

        // List data
        adapter.setData(trainingCategoryWrapper.listData.flatMap {
            // Each category becomes one header row followed by its trainings.
            // For example, categories of 3 and 2 trainings give 7 rows: header, 3 trainings,
            // header, 2 trainings. TrainingAdapter must handle both types.
            mutableListOf<ListItem>().apply {

                // Training type
                add(
                    ListItem(
                        type = TrainingAdapter.VIEW_TYPE_HEADER,
                        data = it.first
                    )
                )

                // Trainings
                addAll(
                    it.second.map {
                        ListItem(
                            type = TrainingAdapter.VIEW_TYPE_TRAINING,
                            data = it
                        )
                    }
                )
            }
        })

        // Recycler view adjustments
        if (trainingCategoryWrapper.scrollToActiveTraining) {
            // The index goes straight to the layout manager, so it counts rows in the flattened
            // list set above, headers included; offset 0 puts that row at the top edge.
            findViewById<RecyclerView>(R.id.listSchemeDetails).apply {
                (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(trainingCategoryWrapper.selectedItemIndex, 0)
            }
        }
    }

    private fun onShowOptions() {
        // A null tag shows the menu fragment without a lookup tag.
        MenuFragment.newInstance(R.menu.menu_training_selection).show(supportFragmentManager, null)
    }

    private fun onMessage(message: TrainingSelectionViewModel.Message) {
        // Only the clear progress confirmation produces UI; every other message type falls through
        // to the empty branch.
        when (message) {

            is TrainingSelectionViewModel.Message.ClearProgressConfirmation -> {
                // The view model hears about the clearing only if the positive button is pressed;
                // the cancel button has no handler attached here.
                Dialog(this)
                    .setMessage(R.string.trainingSelection_clearProgress_message)
                    .setPositiveButton(R.string.trainingSelection_clearProgress_positive) {
                        viewModel.onClearProgressConfirmed()
                    }
                    .setNegativeButton(R.string.general_button_cancel)
                    .show()
            }

            else -> { }
        }
    }
}
