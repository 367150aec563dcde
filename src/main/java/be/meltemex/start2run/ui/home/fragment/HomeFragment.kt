/*
 * Hosts the home screen: it builds a HomeViewModel from a set of helper instances, shows run cards
 * in a paged view with a dot indicator, and shows the scheme's trainings in a horizontal list that
 * snaps to the centre. Control runs one way. Clicks and adapter callbacks are passed to view model
 * methods. The view model answers through LiveData, which this fragment turns into visibility
 * changes, dialogs, permission requests or activity launches. Permission and activity results come
 * back by request code and are handed to the view model again. The view model and both adapters
 * are created in onCreate, before onViewCreated attaches observers and binds them to views.
 */
package be.meltemex.start2run.ui.home.fragment

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.BuildConfig
import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.ui.base.BaseFragment
import be.meltemex.start2run.ui.chat.activity.ChatActivity
import be.meltemex.start2run.ui.heartrate.activity.HeartRateMonitorsActivity
import be.meltemex.start2run.ui.home.list.TrainingPagerAdapter
import be.meltemex.start2run.ui.home.list.TrainingSmallAdapter
import be.meltemex.start2run.ui.home.model.HeartRateMonitorConnectData
import be.meltemex.start2run.ui.home.model.RunCard
import be.meltemex.start2run.ui.home.model.TrainingSmallListItem
import be.meltemex.start2run.ui.home.viewmodel.HomeViewModel
import be.meltemex.start2run.ui.onboarding.activity.SubscriptionActivity
import be.meltemex.start2run.ui.session.activity.RunSessionActivity
import be.meltemex.start2run.ui.settings.activity.SelectCoachActivity
import be.meltemex.start2run.ui.settings.activity.SettingsListActivity
import be.meltemex.start2run.ui.testing.TestOptionsActivity
import be.meltemex.start2run.ui.trainings.activity.TrainingDetailActivity
import be.meltemex.start2run.ui.trainings.activity.TrainingSettingsActivity
import be.meltemex.start2run.ui.treadmill.activity.TreadmillDisclaimerActivity
import be.meltemex.start2run.ui.treadmill.activity.TreadmillsActivity
import be.meltemex.start2run.utils.BLEConnectionHelper
import be.meltemex.start2run.utils.CenterSnapHelper
import be.meltemex.start2run.utils.ListDecorationHelper
import be.meltemex.start2run.utils.LocationSettingsHelper
import be.meltemex.start2run.utils.PermissionsHelper
import be.meltemex.start2run.utils.PowerManagerHelper
import be.meltemex.start2run.utils.RefreshAudioFilesHelper
import be.meltemex.start2run.views.CoachBackgroundView
import be.meltemex.start2run.views.Dialog
import be.meltemex.start2run.views.WrappingViewPager
import be.nextapps.core.ui.list.ListItem
import com.google.android.material.switchmaterial.SwitchMaterial
import me.relex.circleindicator.CircleIndicator

/**
 * Implements both adapter listener interfaces because each adapter is built with this fragment as
 * its listener, so taps inside the pager and the training list are reported here and then
 * forwarded to the view model.
 */
class HomeFragment : BaseFragment(),
    TrainingPagerAdapter.LessonPagerAdapterListener,
    TrainingSmallAdapter.TrainingClickListener {

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }

        /**
         * Request codes tell apart the results arriving in onRequestPermissionsResult and
         * onActivityResult, so they must stay distinct.
         */
        private const val REQUEST_LOCATION_PERMISSIONS = 1
        private const val REQUEST_TREADMILL_DISCLAIMER = 2
        /**
         * Shared by the TrainingDetail and TrainingSettings launches; both can hand back a
         * training to start.
         */
        private const val REQUEST_START_RUN = 3
    }

    // UI

    private lateinit var adapter: TrainingPagerAdapter
    /**
     * Both adapters are created once per fragment instance and live longer than any single view,
     * so they keep their data across view recreation.
     */
    private lateinit var trainingSmallAdapter: TrainingSmallAdapter

    // Local data

    private lateinit var viewModel: HomeViewModel

    // Overrides Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val refreshAudioFilesHelper = RefreshAudioFilesHelper.getInstance()
        // Helpers get the application context, which outlives the hosting activity; if no context
        // is attached, nothing below is created.
        val context = context?.applicationContext ?: return
        val permissionsHelper = PermissionsHelper(context)
        val locationSettingsHelper = LocationSettingsHelper(context)
        val powerManagerHelper = PowerManagerHelper(context)
        val bleConnectionHelper = BLEConnectionHelper.getInstance()
        val factory = HomeViewModel.Factory(
            refreshAudioFilesHelper,
            permissionsHelper,
            locationSettingsHelper,
            powerManagerHelper,
            bleConnectionHelper
        )
        // Scoped to this fragment, so the same HomeViewModel is returned across configuration
        // changes; the factory is used only when none exists yet.
        viewModel = ViewModelProvider(this, factory)[HomeViewModel::class.java]

        adapter = TrainingPagerAdapter(this)
        trainingSmallAdapter = TrainingSmallAdapter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Passes the view model to the base class before any observer is attached.
        onViewModelReady(viewModel)

        // Each observer is bound to viewLifecycleOwner, so it stops when the view is destroyed. A
        // recreated view registers again and receives each LiveData's latest value, which rebuilds
        // the screen from current state.
        viewModel.schemeStateLiveData.observe(viewLifecycleOwner) {
            onSchemeStateChanged(it)
        }
        viewModel.trainingsListLiveData.observe(viewLifecycleOwner) {
            onTrainingsListChanged(it)
        }
        viewModel.centerTrainingPositionLiveData.observe(viewLifecycleOwner) {
            onCenterTrainingPositionChanged(it)
        }
        viewModel.trainingLiveData.observe(viewLifecycleOwner) {
            onTrainingChanged(it)
        }
        viewModel.errorLiveData.observe(viewLifecycleOwner) {
            onErrorOccurred(it)
        }
        viewModel.chatMessageLiveData.observe(viewLifecycleOwner) {
            onChatMessageChanged(it)
        }
        viewModel.indoorToggleLiveData.observe(viewLifecycleOwner) {
            onIndoorToggleChanged(it)
        }
        viewModel.coachAvatarLiveData.observe(viewLifecycleOwner) {
            onCoachAvatarChanged(it)
        }
        viewModel.coachNameLiveData.observe(viewLifecycleOwner) {
            onCoachNameChanged(it)
        }
        viewModel.messageLiveData.observe(viewLifecycleOwner) {
            onMessage(it)
        }
        viewModel.navigationLiveData.observe(viewLifecycleOwner) {
            onNavigationRequested(it)
        }
        viewModel.heartRateMonitorConnectionStateLiveData.observe(viewLifecycleOwner) {
            onHeartRateMonitorConnectionStateChanged(it)
        }
        viewModel.heartRateLiveData.observe(viewLifecycleOwner) {
            onHeartRateChanged(it)
        }

        // Order matters: the pager gets its adapter first, then the indicator is bound to the
        // pager, then the indicator's observer is registered. The observer lets the dots redraw
        // when setData changes the page count.
        requireView().findViewById<WrappingViewPager>(R.id.pagerTrainings).apply {
            adapter = this@HomeFragment.adapter
        }
        requireView().findViewById<CircleIndicator>(R.id.viewCircleIndicator).setViewPager(
            requireView().findViewById(R.id.pagerTrainings)
        )
        // Because the adapter outlives the view, this registration is undone in onDestroyView;
        // without that, every view recreation would leave one more stale observer on the adapter.
        adapter.registerDataSetObserver(
            requireView().findViewById<CircleIndicator>(R.id.viewCircleIndicator).dataSetObserver
        )

        // No layout manager is set here; onCenterTrainingPositionChanged expects whatever the
        // layout provides to be a LinearLayoutManager.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSchemeTrainings).apply {
            adapter = trainingSmallAdapter
            val itemDecoration = ListDecorationHelper.createTrainingSmallDecoration(view.context)
            addItemDecoration(itemDecoration)
        }
        val centerSnapHelper = CenterSnapHelper()
        // Attached after the adapter and decoration are in place on the same RecyclerView.
        centerSnapHelper.attachToRecyclerView(requireView().findViewById(R.id.recyclerViewSchemeTrainings))

        requireView().findViewById<ConstraintLayout>(R.id.layoutScheme).setOnClickListener {
            viewModel.onChangeSchemeClicked()
        }
        requireView().findViewById<CoachBackgroundView>(R.id.viewCoach).setOnClickListener {
            viewModel.onCoachClicked()
        }
        requireView().findViewById<ImageButton>(R.id.buttonMusic).setOnClickListener {
            viewModel.onMusicClicked()
        }
        requireView().findViewById<ImageButton>(R.id.buttonOptions).setOnClickListener {
            viewModel.onSettingsClicked()
        }
        // The listener fires on any change of the checked state, including the one made in
        // onIndoorToggleChanged, so the view model also hears back the value it just published.
        requireView().findViewById<SwitchMaterial>(R.id.switchIndoor).setOnCheckedChangeListener { _, isChecked ->
            viewModel.onIndoorChecked(isChecked)
        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutHeartRate).setOnClickListener {
            viewModel.onHeartRateClicked()
        }

        // Only builds that are not production get the hidden long-press on the options button.
        if (!BuildConfig.IS_PRODUCTION_ENVIRONMENT) {
            requireView().findViewById<ImageButton>(R.id.buttonOptions).setOnLongClickListener {
                viewModel.onTestOptionsClicked()
                // Returning true consumes the long press so it is not treated as unhandled.
                return@setOnLongClickListener true
            }
        }
    }

    override fun onDestroyView() {
        // The view may already be null here, hence the safe calls; unregistering happens before
        // super so the indicator from this view is detached from the longer-lived adapter.
        view?.findViewById<CircleIndicator>(R.id.viewCircleIndicator)?.dataSetObserver?.let {
            adapter.unregisterDataSetObserver(it)
        }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returns from settings screens and launched activities,
        // so the view model can re-check state such as permissions.
        viewModel.onScreenBecameVisible()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Grant results are not inspected; the view model is only told to look at the permission
        // state again.
        when (requestCode) {
            REQUEST_LOCATION_PERMISSIONS -> {
                viewModel.onLocationPermissionUpdated()
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The result code is not checked, so returning from the disclaimer by any route
            // reaches the view model.
            REQUEST_TREADMILL_DISCLAIMER -> {
                viewModel.onTreadmillDisclaimerRead()
            }
            // Both TrainingDetail and TrainingSettings report back with this code. A run is
            // started only when the result is RESULT_OK and the "trainingToStart" extra holds a
            // Training; cancelling or a missing extra does nothing.
            REQUEST_START_RUN -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val training = data.getParcelableExtra<Training>("trainingToStart")
                    if (training != null) {
                        viewModel.onTrainingToStartSelected(training)
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    // Private methods

    private fun onSchemeStateChanged(schemeState: HomeViewModel.SchemeState) {
        // Maps each scheme state to a fixed combination of five views. LOADING makes schemeGroup
        // INVISIBLE rather than GONE, so it keeps its space while the loader shows. NO_CONNECTION
        // and ERROR share one error text view and differ only in the string put into it.
        val view = requireView()
        when (schemeState) {
            HomeViewModel.SchemeState.EMPTY -> {
                view.findViewById<View>(R.id.textScheme).visibility = View.VISIBLE
                view.findViewById<View>(R.id.emptySchemeGroup).visibility = View.VISIBLE
                view.findViewById<View>(R.id.schemeGroup).visibility = View.GONE
                view.findViewById<View>(R.id.textErrorScheme).visibility = View.GONE
                view.findViewById<View>(R.id.schemeLoader).visibility = View.GONE
            }
            HomeViewModel.SchemeState.LOADING -> {
                view.findViewById<View>(R.id.textScheme).visibility = View.GONE
                view.findViewById<View>(R.id.emptySchemeGroup).visibility = View.GONE
                view.findViewById<View>(R.id.schemeGroup).visibility = View.INVISIBLE
                view.findViewById<View>(R.id.textErrorScheme).visibility = View.GONE
                view.findViewById<View>(R.id.schemeLoader).visibility = View.VISIBLE
            }
            HomeViewModel.SchemeState.LOADED -> {
                view.findViewById<View>(R.id.textScheme).visibility = View.GONE
                view.findViewById<View>(R.id.emptySchemeGroup).visibility = View.GONE
                view.findViewById<View>(R.id.schemeGroup).visibility = View.VISIBLE
                view.findViewById<View>(R.id.textErrorScheme).visibility = View.GONE
                view.findViewById<View>(R.id.schemeLoader).visibility = View.GONE
            }
            HomeViewModel.SchemeState.NO_CONNECTION -> {
                view.findViewById<View>(R.id.textScheme).visibility = View.VISIBLE
                view.findViewById<View>(R.id.emptySchemeGroup).visibility = View.GONE
                view.findViewById<View>(R.id.schemeGroup).visibility = View.GONE
                view.findViewById<View>(R.id.textErrorScheme).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.textErrorScheme).text = getString(R.string.general_error_noConnection)
                view.findViewById<View>(R.id.schemeLoader).visibility = View.GONE
            }
            HomeViewModel.SchemeState.ERROR -> {
                view.findViewById<View>(R.id.textScheme).visibility = View.VISIBLE
                view.findViewById<View>(R.id.emptySchemeGroup).visibility = View.GONE
                view.findViewById<View>(R.id.schemeGroup).visibility = View.GONE
                view.findViewById<View>(R.id.textErrorScheme).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.textErrorScheme).text = getString(R.string.general_error_title)
                view.findViewById<View>(R.id.schemeLoader).visibility = View.GONE
            }
        }
    }

    /**
     * Builds adapter rows from the view model's list. An empty list gets exactly one spacing row,
     * so the list still has an item. A non-empty list gets one training row per item with no
     * spacing: 0 trainings gives [SPACING], 3 trainings give [TRAINING, TRAINING, TRAINING].
     */
    private fun onTrainingsListChanged(trainingsList: List<TrainingSmallListItem>) {
        val adapterList: ArrayList<ListItem> = ArrayList()
        if (trainingsList.isEmpty()) {
            adapterList.add(ListItem(TrainingSmallAdapter.TYPE_SPACING, null))
        }
        adapterList.addAll(trainingsList.map { ListItem(TrainingSmallAdapter.TYPE_TRAINING, it) })
        trainingSmallAdapter.setData(adapterList)
    }

    private fun onCenterTrainingPositionChanged(position: Int) {
        // The scroll is posted so it runs after pending layout, because the list may have just
        // received new rows from the trainings observer. Inside the runnable the view is looked up
        // again through the nullable view, since the view may be gone by then.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSchemeTrainings).post {
            (view?.findViewById<RecyclerView>(R.id.recyclerViewSchemeTrainings)?.layoutManager
                    as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(position, 0)
        }
    }

    /**
     * Each card becomes a pager row by subtype; a RunCard that is neither FreeRunCard nor
     * TrainingCard gets no row.
     */
    private fun onTrainingChanged(trainingCards: List<RunCard>) {
        val adapterList: ArrayList<ListItem> = ArrayList()
        for (card in trainingCards) {
            if (card is RunCard.FreeRunCard) {
                adapterList.add(ListItem(TrainingPagerAdapter.VIEW_TYPE_FREE_RUN_SESSION, card))
            } else if (card is RunCard.TrainingCard) {
                adapterList.add(ListItem(TrainingPagerAdapter.VIEW_TYPE_LESSON, card))
            }
        }
        // Dots are shown only when there is more than one page: 0 or 1 cards hide the indicator, 2
        // show it.
        requireView().findViewById<View>(R.id.viewCircleIndicator).visibility =
            if (adapterList.size <= 1) View.GONE else View.VISIBLE
        adapter.setData(adapterList)
    }

    /**
     * Turns each error into a dialog or a permission request. Dialogs are skipped while no context
     * is attached. Dialog buttons call back into the view model, which decides what happens next.
     */
    private fun onErrorOccurred(error: HomeViewModel.Error) {
        val openSettingsText = R.string.general_openSettings
        val cancelText = R.string.general_button_cancel
        when (error) {
            HomeViewModel.Error.MISSING_AUDIO_FILES -> {
                context?.let {
                    Dialog(it)
                        .setMessage(R.string.home_error_missingAudioFiles)
                        .setPositiveButton(R.string.general_button_retry) {
                            viewModel.onRetryAudioFilesClicked()
                        }
                        .setNegativeButton(cancelText)
                        .show()
                }
            }
            HomeViewModel.Error.LOADING_AUDIO_FILES -> {
                context?.let {
                    Dialog(it)
                        .setMessage(R.string.home_error_loadingAudioFiles)
                        .setPositiveButton(R.string.general_button_ok)
                        .show()
                }
            }
            // Asks for fine and coarse location together; the answer comes back through
            // onRequestPermissionsResult with REQUEST_LOCATION_PERMISSIONS.
            HomeViewModel.Error.NO_LOCATION_PERMISSION -> {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    REQUEST_LOCATION_PERMISSIONS
                )
            }
            HomeViewModel.Error.LOCATION_PERMISSION_DENIED -> {
                context?.let {
                    Dialog(it)
                        .setMessage(R.string.alert_locationServicesApp_disabled)
                        .setPositiveButton(openSettingsText) {
                            viewModel.onOpenLocationPermissionSettingsClicked()
                        }
                        .setNegativeButton(cancelText)
                        .show()
                }
            }
            HomeViewModel.Error.LOCATION_DISABLED -> {
                context?.let {
                    Dialog(it)
                        .setMessage(R.string.alert_locationServices_disabled)
                        .setPositiveButton(openSettingsText) {
                            viewModel.onOpenLocationSettingsClicked()
                        }
                        .setNegativeButton(cancelText)
                        .show()
                }
            }
            // This dialog has three buttons: update the app, choose another coach, or cancel.
            HomeViewModel.Error.INVALID_COACH -> {
                context?.let {
                    Dialog(it)
                        .setMessage(R.string.home_error_incompatibleCoach)
                        .setPositiveButton(R.string.home_error_incompatibleCoach_buttonUpdateApp) {
                            viewModel.onIncompatibleCoachUpdateAppClicked()
                        }
                        .setNeutralButton(R.string.home_error_incompatibleCoach_buttonSelectOther) {
                            viewModel.onIncompatibleCoachUpdateSelectOtherClicked()
                        }
                        .setNegativeButton(cancelText)
                        .show()
                }
            }
        }
    }

    private fun onChatMessageChanged(message: String) {
        requireView().findViewById<TextView>(R.id.textQuote).text = message
    }

    /**
     * Sets the switch, then swaps the icon layers of its thumb. Indoor true gives the outdoor
     * layer alpha 0 and the indoor layer 255; false does the reverse. If the thumb is not a
     * LayerDrawable, only the checked state changes.
     */
    private fun onIndoorToggleChanged(indoor: Boolean) {
        requireView().findViewById<SwitchMaterial>(R.id.switchIndoor).isChecked = indoor
        val layerDrawable = requireView().findViewById<SwitchMaterial>(R.id.switchIndoor).thumbDrawable as? LayerDrawable
        // mutate is called so the alpha change stays on this drawable and is not shared with other
        // drawables built from the same resource.
        layerDrawable?.findDrawableByLayerId(R.id.layerIconOutdoor)?.mutate()?.alpha = if (indoor) 0 else 255
        layerDrawable?.findDrawableByLayerId(R.id.layerIconIndoor)?.mutate()?.alpha = if (indoor) 255 else 0
    }

    private fun onCoachAvatarChanged(assetUrl: String?) {
        // The URL may be null and is passed through unchanged, together with a user placeholder
        // and a circle transformation.
        ImageLoader.loadImage(
            view = requireView().findViewById<ImageView>(R.id.imageViewCoach),
            url = assetUrl,
            placeholderRes = R.drawable.ic_user,
            transformation = ImageLoader.Transformation.Circle
        )
    }

    private fun onCoachNameChanged(name: String?) {
        // A null name becomes an empty format argument, so the text never shows the word null.
        requireView().findViewById<TextView>(R.id.textCoachName).text =
            getString(R.string.general_coach_name, name ?: "")
    }

    /**
     * Only NoSubscriptionForCoach and BatteryOptimization produce a dialog; any other message
     * shows nothing. The coach dialog offers two positive actions, switching coach or buying a
     * subscription, next to cancel.
     */
    private fun onMessage(message: HomeViewModel.Message) {
        if (message is HomeViewModel.Message.NoSubscriptionForCoach) {
            val coachMessage = getString(R.string.home_alert_noSubscriptionForCoach_message, message.coachName)
            context?.let {
                Dialog(it)
                    .setTitle(R.string.home_alert_noSubscriptionForCoach_title)
                    .setMessage(message = coachMessage)
                    .setPositiveButton(R.string.home_alert_noSubscriptionForCoach_editCoach) {
                        viewModel.onNoSubscriptionForCoachSwitchClicked()
                    }
                    .setPositiveButton2(R.string.home_alert_noSubscriptionForCoach_buySubscription) {
                        viewModel.onNoSubscriptionForCoachBuyClicked()
                    }
                    .setNegativeButton(R.string.general_button_cancel)
                    .show()
            }
        } else if (message is HomeViewModel.Message.BatteryOptimization) {
            context?.let {
                Dialog(it)
                    .setMessage(R.string.batterySaving_alertDialog_message)
                    .setPositiveButton(R.string.batterySaving_alertDialog_positiveButton) {
                        viewModel.onDisableBatteryOptimization()
                    }
                    .setNeutralButton(R.string.general_understood) {
                        viewModel.onBatterySavingUnderstood()
                    }
                    .setNegativeButton(R.string.general_understood_dont_show_again) {
                        viewModel.onBatterySavingUnderstoodDontShowAgain()
                    }
                    .show()
            }
        }
    }

    /**
     * Routes each navigation request to an activity launch. Most branches launch only while a
     * context is attached. TreadmillDisclaimer, TrainingDetail and TrainingSettings are started
     * for a result, which returns in onActivityResult under their request codes.
     */
    private fun onNavigationRequested(navigation: HomeViewModel.Navigation) {
        when (navigation) {
            is HomeViewModel.Navigation.SelectCoach -> {
                context?.let {
                    startActivity(SelectCoachActivity.getIntent(it))
                }
            }
            is HomeViewModel.Navigation.TestOptions -> {
                context?.let { startActivity(TestOptionsActivity.getIntent(it)) }
            }
            is HomeViewModel.Navigation.Treadmills -> {
                context?.let {
                    startActivity(
                        TreadmillsActivity.getIntent(
                            it,
                            navigation.trainingId,
                            navigation.isDistanceTraining,
                            navigation.canRunWithoutTreadmill
                        )
                    )
                }
            }
            is HomeViewModel.Navigation.TreadmillDisclaimer -> {
                context?.let {
                    startActivityForResult(
                        TreadmillDisclaimerActivity.getIntent(it),
                        REQUEST_TREADMILL_DISCLAIMER
                    )
                }
            }
            is HomeViewModel.Navigation.RunSession -> {
                context?.let {
                    startActivity(
                        RunSessionActivity.getIntent(
                            it,
                            navigation.trainingId,
                            navigation.trainingType
                        )
                    )
                }
            }
            is HomeViewModel.Navigation.TrainingDetail -> {
                context?.let {
                    startActivityForResult(
                        TrainingDetailActivity.getIntent(it, navigation.trainingId, navigation.schemeId),
                        REQUEST_START_RUN
                    )
                }
            }
            is HomeViewModel.Navigation.TrainingSettings -> {
                context?.let {
                    startActivityForResult(
                        TrainingSettingsActivity.getIntent(it, navigation.trainingId, navigation.schemeId),
                        REQUEST_START_RUN
                    )
                }
            }
            is HomeViewModel.Navigation.Subscription -> {
                context?.let {
                    startActivity(SubscriptionActivity.getIntent(it))
                }
            }
            is HomeViewModel.Navigation.LocationSettings -> {
                // Opens the system location settings screen directly, with no context check.
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            is HomeViewModel.Navigation.BatteryOptimizationSettings -> {
                // The battery-optimization request screen exists only from Android M onward; on
                // older versions this request does nothing. The data URI takes the form "package:"
                // plus this app's package name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:" + (context?.packageName ?: ""))
                    startActivity(intent)
                }
            }

            is HomeViewModel.Navigation.LocationPermissionSettings -> {
                // Opens this app's system details page, where location permission can be granted
                // after it was denied.
                val packageName = context?.packageName ?: ""
                val uri = Uri.fromParts("package", packageName, null)
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
            }
            is HomeViewModel.Navigation.Chat -> {
                context?.let { startActivity(ChatActivity.getIntent(it)) }
            }
            is HomeViewModel.Navigation.Playlist -> {
                // If no app can handle the playlist URL, the ActivityNotFoundException is
                // swallowed and nothing happens.
                try {
                    val playlistUrl = getString(R.string.general_spotifyPlaylistUrl)
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(playlistUrl))
                    startActivity(browserIntent)
                } catch (ignore: ActivityNotFoundException) {}
            }
            is HomeViewModel.Navigation.Settings -> {
                context?.let { startActivity(SettingsListActivity.getIntent(it)) }
            }
            is HomeViewModel.Navigation.UpdateInStore -> {
                // Opens the store page for this app's package; if no app can open it, the
                // exception is swallowed.
                try {
                    context?.let {
                        val updateIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=${it.packageName}")
                        )
                        startActivity(updateIntent)
                    }
                } catch (ignore: ActivityNotFoundException) {}
            }
            is HomeViewModel.Navigation.HeartRateMonitorSettings -> {
                context?.let { startActivity(HeartRateMonitorsActivity.getIntent(it)) }
            }
        }
    }

    private fun onHeartRateChanged(heartRate: Int) {
        // The heart rate is shown as a bare integer, with no unit added here.
        requireView().findViewById<TextView>(R.id.textViewHeartRate).text = heartRate.toString()
    }

    /**
     * Three outcomes come from the two flags. Connected shows the number and a red heart and hides
     * the progress. Connecting but not yet connected shows the progress and a gray heart and hides
     * the number. Neither hides both and shows a gray heart. When both flags are true, connected
     * wins.
     */
    private fun onHeartRateMonitorConnectionStateChanged(data: HeartRateMonitorConnectData) {
        val isConnected = data.isConnected
        requireView().findViewById<View>(R.id.textViewHeartRate).visibility = if (isConnected) {
            View.VISIBLE
        } else {
            View.GONE
        }
        requireView().findViewById<View>(R.id.progressViewHeartRate).visibility =
            if (data.isConnecting && !data.isConnected) {
                View.VISIBLE
            } else {
                View.GONE
            }
        val heartRateIconResId = if (data.isConnected) {
            R.drawable.ic_heart_red
        } else {
            R.drawable.ic_heart_gray
        }
        requireView().findViewById<ImageView>(R.id.imageViewHeartRate).setImageResource(heartRateIconResId)
    }

    // Overrides TrainingPagerAdapter.LessonPagerAdapterListener

    override fun onOtherClicked() {
        // Adapter callbacks hold no logic of their own; each forwards straight to the matching
        // view model method.
        viewModel.onChangeTrainingClicked()
    }

    override fun onStartLessonClicked(training: Training) {
        viewModel.onStartRunClicked(training)
    }

    override fun onStartFreeRunSessionClicked() {
        viewModel.onStartFreeRunClicked()
    }

    // Overrides TrainingSmallAdapter.TrainingClickListener

    override fun onTrainingClicked(training: Training) {
        // Tapping a training in the small list is forwarded as-is; the view model decides whether
        // to navigate or recenter.
        viewModel.onTrainingClicked(training)
    }
}
