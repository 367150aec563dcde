/*
 * Shows the user's profile as one scrolling list and passes every user action on to a
 * ProfileViewModel. Taps from the adapter go to the view model, which answers through LiveData.
 * The fragment observes loading state, profile data, clicked awards and navigation requests. It
 * reacts by toggling a loading view, rebuilding the list, handing awards to the host or starting
 * an activity. The view model is created in onCreate, before onViewCreated subscribes to it and
 * wires the adapter and paging listener.
 */
package be.meltemex.start2run.ui.home.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.addLoadMoreListener
import be.meltemex.start2run.model.Award
import be.meltemex.start2run.model.Header
import be.meltemex.start2run.model.ProfileData
import be.meltemex.start2run.model.ProfileInfo
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.ui.base.BaseFragment
import be.meltemex.start2run.ui.history.activity.SavedRunOverviewActivity
import be.meltemex.start2run.ui.home.list.ProfileAdapter
import be.meltemex.start2run.ui.home.viewmodel.ProfileViewModel
import be.meltemex.start2run.ui.settings.activity.HeartRateActivity
import be.meltemex.start2run.ui.settings.activity.SettingsListActivity
import be.meltemex.start2run.utils.ListDecorationHelper
import be.nextapps.core.ui.list.ListItem
import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment :

    BaseFragment(),

    ProfileAdapter.ProfileClickListener {

    // Implemented by the hosting context, which receives clicked awards instead of the fragment
    // handling them itself.
    interface ProfileFragmentListener {
        fun onAwardClicked(award: Award)
    }

    companion object {

        /**
         * Given to addLoadMoreListener as the offset from the end of the list at which the next
         * page of run sessions is requested.
         */
        private const val LOAD_NEXT_PAGE_RESULTS_OFFSET = 8

        fun newInstance() = ProfileFragment()

    }

    private lateinit var viewModel: ProfileViewModel

    // Null before attach, after detach, or when the host does not implement the interface; award
    // clicks are then dropped.
    private var listener: ProfileFragmentListener? = null

    // Created in onViewCreated, so nothing may call into it before the view exists.
    private lateinit var adapter: ProfileAdapter


    /*
     * Public ProfileClickListener
     */
    override fun onSettingsClicked() {
        // Click handlers only delegate; any resulting navigation comes back through
        // navigationLiveData to onNavigationRequested.
        viewModel.onSettingsClicked()
    }

    override fun onSavedRunClicked(runSession: RunSession) {
        viewModel.onSavedRunClicked(runSession)
    }

    override fun onAwardClicked(award: Award) {
        // Award clicks make a round trip: the view model emits on clickedAwardLiveData, and
        // onClickedAwardChanged forwards the value to the listener.
        viewModel.onAwardClicked(award)
    }

    override fun onGetRunSessionTrace(runSessionId: Int, storageUrl: String) {
        viewModel.getRunSessionTrace(runSessionId, storageUrl)
    }

    override fun onHeartRateClicked() {
        viewModel.onHeartRateClicked()
    }

    override fun onMedalsListScrolledToEnd() {
        viewModel.onMedalsListScrolledToEnd()
    }


    /*
     * Lifecycle
     */

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The as? cast yields null rather than throwing when the host does not implement
        // ProfileFragmentListener.
        listener = (context as? ProfileFragmentListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val viewModelFactory = ProfileViewModel.Factory()
        // Scoped to this fragment, so the same view model instance is returned while the
        // fragment's ViewModelStore lives, including across configuration changes.
        viewModel = ViewModelProvider(this, viewModelFactory).get(ProfileViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewModelReady(viewModel)

        // Observers are bound to viewLifecycleOwner so they are removed with the view and not
        // duplicated when the view is recreated.
        viewModel.loadingLiveData.observe(viewLifecycleOwner, { onLoadingChanged(it) })
        viewModel.profileLiveData.observe(viewLifecycleOwner, { onProfileChanged(it) })
        viewModel.clickedAwardLiveData.observe(viewLifecycleOwner, { onClickedAwardChanged(it) })
        viewModel.navigationLiveData.observe(viewLifecycleOwner, { onNavigationRequested(it) })

        // Assigned after the observers are registered; this works because LiveData delivers values
        // only once the view lifecycle reaches STARTED, after onViewCreated returns.
        adapter = ProfileAdapter(this)

        recyclerViewProfile.layoutManager = LinearLayoutManager(context)
        recyclerViewProfile.adapter = adapter
        recyclerViewProfile.addItemDecoration(ListDecorationHelper.createProfileDecoration(view.context))

        // Only run sessions page through this listener; medal paging is reported separately
        // through onMedalsListScrolledToEnd.
        recyclerViewProfile.addLoadMoreListener(LOAD_NEXT_PAGE_RESULTS_OFFSET) {
            viewModel.onRunSessionsListScrolledToEnd()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment keeps no reference to a host it is no longer attached to.
        listener = null
    }


    /*
     * Public BaseFragment
     */

    override fun showGeneralError() {
        showToast(R.string.profile_errorGeneral)
    }


    /*
     * Private
     */

    private fun onLoadingChanged(loading: Boolean) {
        // GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
        viewLoading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    // The list is rebuilt in full on every emission in a fixed order: leading item, profile info,
    // history header, optional status items, then one item per session. With both flags false and
    // no sessions, this gives four items: toolbar, user, header and empty history.
    private fun onProfileChanged(profileData: ProfileData) {
        val data = mutableListOf<ListItem>()

        // Leading item without data
        data += ListItem(ProfileAdapter.TYPE_TOOLBAR, null)

        // Add ProfileInfo
        val profileInfo = ProfileInfo(profileData.user, profileData.medals)
        data += ListItem(ProfileAdapter.TYPE_USER, profileInfo)

        // Add TrainingSessions history header
        val historyHeader = Header(getString(R.string.trainingSessions_history))
        data += ListItem(ProfileAdapter.TYPE_HEADER, historyHeader)

        // 'Migrating history' item
        if (profileData.migratingHistory) {
            data += ListItem(ProfileAdapter.TYPE_HISTORY_MIGRATING, null)
        }

        // 'Has unsaved run sessions' item
        if (profileData.hasUnsavedRunSessions) {
            data += ListItem(ProfileAdapter.TYPE_UNSAVED_RUN_SESSIONS, null)
        }

        // 'No training sessions' item
        if (profileData.runSessions.isEmpty()) {
            data += ListItem(ProfileAdapter.TYPE_EMPTY_HISTORY, null)
        }

        // Saved run sessions history
        profileData.runSessions.forEach {
            // Each session is added as a copy, so the adapter holds its own instance rather than
            // the one inside profileData.
            val wrapper = it.copy()
            data += ListItem(ProfileAdapter.TYPE_HISTORY, wrapper)
        }

        // Update adapter
        adapter.setData(data)
    }

    private fun onClickedAwardChanged(award: Award) {
        listener?.onAwardClicked(award)
    }

    private fun onNavigationRequested(navigation: ProfileViewModel.Navigation) {
        // Every branch needs a context; when the fragment is detached, context is null and the
        // request is silently ignored.
        when (navigation) {
            is ProfileViewModel.Navigation.Settings -> {
                context?.let {
                    val intent = SettingsListActivity.getIntent(it)
                    startActivity(intent)
                }
            }
            is ProfileViewModel.Navigation.SavedRun -> {
                context?.let {
                    // Only the session id is passed to the overview activity, not the session
                    // object.
                    val intent = SavedRunOverviewActivity.getIntent(it, navigation.runSession.id)
                    startActivity(intent)
                }
            }
            is ProfileViewModel.Navigation.HeartRate -> {
                context?.let {
                    val intent = HeartRateActivity.getIntent(it)
                    startActivity(intent)
                }
            }
        }
    }

}
