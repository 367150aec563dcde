/*
 * Shows a screen for choosing a coach, driven by a SelectCoachViewModel whose factory is told
 * whether the screen was launched from another setting. In onCreate the activity observes the view
 * model's LiveData streams and passes each value to a small handler that toggles a view, finishes
 * the screen or rebuilds the list. Button clicks, the system back key and coach taps from
 * CoachAdapter are all sent back to the view model, so it decides navigation and selection while
 * the activity only renders.
 */
package be.meltemex.start2run.ui.settings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.model.Coach
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.settings.list.CoachAdapter
import be.meltemex.start2run.ui.settings.model.CoachHeaderListItem
import be.meltemex.start2run.ui.settings.viewmodel.SelectCoachViewModel
import be.meltemex.start2run.utils.ListDecorationHelper
import be.nextapps.core.ui.list.ListItem
import kotlinx.android.synthetic.main.activity_select_coach.*

class SelectCoachActivity : BaseActivity(), CoachAdapter.CoachClickListener {

    companion object {
        private const val EXTRA_OPENED_FROM_OTHER_SETTING = "openedFromOtherSetting"
        /**
         * The flag defaults to false, and onCreate reads it back with the same key and the same
         * false default, so an intent built without it behaves as a direct launch.
         */
        fun getIntent(context: Context, openedFromOtherSetting: Boolean = false) =
            Intent(context, SelectCoachActivity::class.java).apply {
                putExtra(EXTRA_OPENED_FROM_OTHER_SETTING, openedFromOtherSetting)
            }
    }

    private lateinit var viewModel: SelectCoachViewModel
    private lateinit var adapter: CoachAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_coach)

        val openedFromOtherSetting = intent.getBooleanExtra(EXTRA_OPENED_FROM_OTHER_SETTING, false)
        val factory = SelectCoachViewModel.Factory(openedFromOtherSetting)
        // ViewModelProvider hands back the existing instance after a configuration change, so the
        // factory's flag only takes effect when the view model is first created.
        viewModel = ViewModelProvider(this, factory).get(SelectCoachViewModel::class.java)
        onViewModelReady(viewModel)

        // These observers are tied to this activity's lifecycle, so handlers run only while it is
        // started and are removed when it is destroyed.
        viewModel.loadingLiveData.observe(this, Observer { onLoadingChanged(it) })
        viewModel.closeScreenLiveData.observe(this, Observer { onCloseScreen() })
        viewModel.closeFlowLiveData.observe(this, Observer { onCloseFlow() })
        viewModel.backButtonVisibleLiveData.observe(this, Observer { onBackButtonVisibleChanged(it) })
        viewModel.coachesLiveData.observe(this, Observer { onCoachesChanged(it) })

        // The adapter receives this activity as its CoachClickListener, which is how row taps
        // reach onCoachSelected.
        adapter = CoachAdapter(this)
        recyclerViewCoaches.adapter = adapter
        recyclerViewCoaches.addItemDecoration(ListDecorationHelper.createCoachesDecoration(this))

        buttonClose.setOnClickListener {
            viewModel.onCloseClicked()
        }

        buttonBack.setOnClickListener {
            viewModel.onBackClicked()
        }

        buttonSelect.setOnClickListener {
            viewModel.onSelectClicked()
        }
    }

    override fun onBackPressed() {
        // Super is not called, so the back key never finishes the screen by itself; the view model
        // must emit on closeScreenLiveData or closeFlowLiveData.
        viewModel.onBackClicked()
    }

    override fun onCoachSelected(coach: Coach) {
        viewModel.onCoachSelected(coach)
    }

    private fun onLoadingChanged(loading: Boolean) {
        viewLoading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun onCloseScreen() {
        finish()
    }

    private fun onCloseFlow() {
        // Unlike onCloseScreen, which finishes with no data set, this returns RESULT_CANCELED with
        // a "close" extra of true that the caller can read to end its own screen too.
        val intent = Intent().apply { putExtra("close", true) }
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    private fun onBackButtonVisibleChanged(visible: Boolean) {
        buttonBack.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // View type 2 is a section header, view type 1 a coach row
    private fun onCoachesChanged(coachesWrapper: SelectCoachViewModel.CoachesWrapper) {
        // The three groups are added in a fixed order (my, other, all), each non-empty one as a
        // header followed by its coaches; empty groups add nothing. For example, 2 own coaches, 0
        // others and 3 in all gives header, 2 rows, header, 3 rows: 7 items.
        val listItems = mutableListOf<ListItem>()
        if (coachesWrapper.myCoaches.isNotEmpty()) {
            val header = CoachHeaderListItem(
                getString(R.string.selectCoach_myCoaches_header),
                getString(R.string.selectCoach_myCoaches_description)
            )
            listItems.add(ListItem(CoachAdapter.TYPE_HEADER, header))

            val myCoaches = coachesWrapper.myCoaches.map { ListItem(CoachAdapter.TYPE_COACH, it) }
            listItems.addAll(myCoaches)
        }
        if (coachesWrapper.otherCoaches.isNotEmpty()) {
            val header = CoachHeaderListItem(
                getString(R.string.selectCoach_otherCoaches_header),
                getString(R.string.selectCoach_otherCoaches_description)
            )
            listItems.add(ListItem(CoachAdapter.TYPE_HEADER, header))

            val otherCoaches = coachesWrapper.otherCoaches.map { ListItem(CoachAdapter.TYPE_COACH, it) }
            listItems.addAll(otherCoaches)
        }
        if (coachesWrapper.allCoaches.isNotEmpty()) {
            val header = CoachHeaderListItem(
                getString(R.string.selectCoach_allCoaches_header),
                getString(R.string.selectCoach_otherCoaches_description)
            )
            listItems.add(ListItem(CoachAdapter.TYPE_HEADER, header))

            val allCoaches = coachesWrapper.allCoaches.map { ListItem(CoachAdapter.TYPE_COACH, it) }
            listItems.addAll(allCoaches)
        }
        // Every emission replaces the adapter's whole data set with the freshly built list.
        adapter.setData(listItems)
    }
}
