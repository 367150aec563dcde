/*
 * Lists schemes grouped by category and hands the chosen scheme id back to the caller. Callers
 * launch it through getIntent with the currently selected scheme id, and onCreate passes that id
 * to SchemeSelectionViewModel's factory. After that, the activity only renders what the view
 * model's LiveData emits: closing, loading, category lists, the options menu and messages. Back,
 * options, scheme clicks, the clear-progress menu item and the dialog confirmation are forwarded
 * to the view model. A result, when one is returned, is RESULT_OK with the id stored under
 * RESULT_SCHEME_ID.
 */
package be.meltemex.start2run.ui.trainings.activity

import android.app.Activity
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
import be.meltemex.start2run.model.Scheme
import be.meltemex.start2run.ui.base.BaseCardActivity
import be.meltemex.start2run.ui.general.MenuFragment
import be.meltemex.start2run.ui.trainings.list.SchemeAdapter
import be.meltemex.start2run.ui.trainings.viewmodel.SchemeSelectionViewModel
import be.meltemex.start2run.ui.trainings.viewmodel.SchemeSelectionViewModel.Message
import be.meltemex.start2run.ui.trainings.viewmodel.SchemeSelectionViewModel.SchemeCategoryWrapper
import be.meltemex.start2run.utils.ListDecorationHelper
import be.meltemex.start2run.views.Dialog
import be.nextapps.core.ui.list.ListItem

class SchemeSelectionActivity : BaseCardActivity(), SchemeAdapter.SchemeAdapterListener, MenuFragment.MenuClickListener {

    companion object {

        /**
         * Private key, so getIntent is the only way shown to supply the selected id.
         */
        private const val EXTRA_SELECTED_SCHEME_ID = "selectedSchemeId"

        /**
         * Key that callers use to read the chosen scheme id from the result Intent.
         */
        const val RESULT_SCHEME_ID = "schemeId"

        fun getIntent(context: Context, selectedSchemeId: Int): Intent {
            val intent = Intent(context, SchemeSelectionActivity::class.java)
            intent.putExtra(EXTRA_SELECTED_SCHEME_ID, selectedSchemeId)
            return intent
        }
    }

    private lateinit var viewModel: SchemeSelectionViewModel

    private lateinit var adapter: SchemeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheme_selection)
        // A missing extra reads as 0, which is passed to the factory unchanged.
        val selectedSchemeId = intent.getIntExtra(EXTRA_SELECTED_SCHEME_ID, 0)
        // ViewModelProvider keeps the same instance across configuration changes, so the factory
        // and its id only take effect on first creation.
        viewModel = ViewModelProvider(this, SchemeSelectionViewModel.Factory(selectedSchemeId)).get(SchemeSelectionViewModel::class.java)
        onViewModelReady(viewModel)
        // Observers are bound to this activity's lifecycle, so they only deliver while it is
        // started and are removed when it is destroyed.
        viewModel.closeScreenLiveData.observe(this, Observer {
            onCloseScreen()
        })

        viewModel.closeScreenWithResultLiveData.observe(this, Observer {
            onCloseScreenWithResult(it)
        })

        viewModel.loadingLiveData.observe(this, Observer {
            onLoadingChanged(it)
        })

        viewModel.schemeCategoriesLiveData.observe(this, Observer {
            onSchemeCategoriesChanged(it)
        })

        viewModel.showOptionsLiveData.observe(this, Observer {
            onShowOptions()
        })

        viewModel.messageLiveData.observe(this, Observer {
            onMessage(it)
        })

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            viewModel.onBackPressed()
        }

        findViewById<ImageButton>(R.id.buttonOptions).setOnClickListener {
            viewModel.onOptionsClicked()
        }

        // The activity is the adapter's listener, and scheme clicks come back through
        // onSchemeClicked.
        adapter = SchemeAdapter(this)
        findViewById<RecyclerView>(R.id.listSchemes).adapter = adapter
        findViewById<RecyclerView>(R.id.listSchemes).addItemDecoration(ListDecorationHelper.createSchemesDecoration(this))
    }

    override fun onSchemeClicked(scheme: Scheme) {
        viewModel.onSchemeClicked(scheme)
    }

    /**
     * Only action_clear_progress is handled; any other menu id is ignored.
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
     * Closes the screen with RESULT_OK and the scheme id under RESULT_SCHEME_ID; onCloseScreen
     * finishes without setting any result.
     */
    private fun onCloseScreenWithResult(schemeId: Int) {
        val data = Intent()
        data.putExtra(RESULT_SCHEME_ID, schemeId)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        findViewById<View>(R.id.viewLoading).apply {
            visibility = if (isLoading) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Flattens each category pair into a header item holding the pair's first value, followed by
     * one scheme item per element of its second value. For example, categories of 3 and 2 schemes
     * become 7 items: a header, 3 schemes, a header, then 2 schemes.
     */
    private fun onSchemeCategoriesChanged(schemeCategoryWrapper: SchemeCategoryWrapper) {
        val data = ArrayList<ListItem>()
        for (item in schemeCategoryWrapper.listData) {
            data.add(ListItem(SchemeAdapter.VIEW_TYPE_HEADER, item.first))
            val items = item.second.map {
                ListItem(SchemeAdapter.VIEW_TYPE_SCHEME, it)
            }
            data.addAll(items)
        }
        adapter.setData(data)
        // selectedItemIndex is applied as a position in the flattened list, so header items count
        // toward it.
        if (schemeCategoryWrapper.scrollToActiveScheme) {
            // Activate scrolling to selected scheme
            val layoutManager = findViewById<RecyclerView>(R.id.listSchemes).layoutManager
            // Scrolling is skipped when the layout manager is unset or isn't a
            // LinearLayoutManager.
            val linearLayoutManager = if (layoutManager is LinearLayoutManager) {
                layoutManager
            } else {
                null
            }
            // An offset of 0 aligns the selected item with the top edge of the list.
            linearLayoutManager?.scrollToPositionWithOffset(schemeCategoryWrapper.selectedItemIndex, 0)
        }
    }

    private fun onShowOptions() {
        // Builds the menu from menu_scheme_selection and shows it without a fragment tag.
        MenuFragment.newInstance(R.menu.menu_scheme_selection).apply {
            show(supportFragmentManager, null)
        }
    }

    /**
     * Only ClearProgressConfirmation is handled: the positive button calls
     * onClearProgressConfirmed, while the cancel button has no action attached.
     */
    private fun onMessage(message: Message) {
        when (message) {
            is Message.ClearProgressConfirmation -> {
                Dialog(this)
                        .setMessage(R.string.schemeSelection_clearProgress_message)
                        .setPositiveButton(R.string.schemeSelection_clearProgress_positive) {
                            viewModel.onClearProgressConfirmed()
                        }
                        .setNegativeButton(R.string.general_button_cancel)
                        .show()
            }
        }
    }
}
