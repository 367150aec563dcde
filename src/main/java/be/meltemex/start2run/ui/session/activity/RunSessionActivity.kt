/*
 * Runs the live training-session screen as a thin view over RunSessionViewModel. onCreate builds
 * the view model from the launch Intent's extras, observes one LiveData per piece of UI state and
 * forwards every click back to the view model, so no session rules live here. Several handlers
 * share local flags (coachExpanded, done, hasSegmentProgress, paused, saveLoading,
 * currentSegmentType), because whether the segment, done and coach areas are visible depends on a
 * mix of them. animateCoachView switches between the expanded coach panel and the collapsed stats
 * layout with a ConstraintSet. Dialogs send the user's choices back through view model callbacks.
 */
package be.meltemex.start2run.ui.session.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.transition.TransitionManager
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.makeChildrenEqual
import be.meltemex.start2run.extensions.setDrawableTop
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.AwardWrapper
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.chat.activity.ChatActivity
import be.meltemex.start2run.ui.heartrate.activity.HeartRateMonitorsActivity
import be.meltemex.start2run.ui.home.model.HeartRateMonitorConnectData
import be.meltemex.start2run.ui.session.model.HeartRateStatus
import be.meltemex.start2run.ui.session.model.RunSessionDoneData
import be.meltemex.start2run.ui.session.viewmodel.RunSessionViewModel
import be.meltemex.start2run.utils.BLEConnectionHelper
import be.meltemex.start2run.utils.TrainingSessionHelper
import be.meltemex.start2run.views.Dialog
import kotlinx.android.synthetic.main.activity_run_session.*
import kotlin.math.roundToInt

class RunSessionActivity : BaseActivity() {

    /**
     * Extra keys shared by getIntent and onCreate; a key must match on both sides or onCreate
     * silently falls back to its defaults.
     */
    companion object {
        private const val EXTRA_TRAINING_ID: String = "trainingId"
        private const val EXTRA_TRAINING_TYPE: String = "trainingType"
        private const val EXTRA_DEVICE_ADDRESS: String = "deviceAddress"

        /**
         * Builds the launch Intent. A trainingId of 0 is also the value onCreate reads when the
         * extra is missing, so onCreate cannot tell 0 apart from no id at all. A null
         * deviceAddress is stored as a null String extra, which getStringExtra reads back as null.
         */
        fun getIntent(
            context: Context,
            trainingId: Int = 0,
            trainingType: TrainingSessionType,
            deviceAddress: String? = null
        ): Intent {
            val intent = Intent(context, RunSessionActivity::class.java)
            intent.putExtra(EXTRA_TRAINING_ID, trainingId)
            // The session type travels as a Serializable extra; onCreate reads it back with
            // getSerializableExtra and a safe cast, and falls back to OUTDOOR if it is absent or
            // of another type.
            intent.putExtra(EXTRA_TRAINING_TYPE, trainingType)
            intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress)
            return intent
        }
    }

    /**
     * Assigned in onCreate before any observer, click listener or onBackPressed call can use it.
     */
    private lateinit var viewModel: RunSessionViewModel
    /**
     * Copy of the last expand value passed to animateCoachView; onSegmentProgressChanged and
     * onDoneChanged read it so they don't show segment or done views while the expanded coach
     * panel takes their place.
     */
    private var coachExpanded: Boolean = false
    /**
     * True when the last segment progress had a non-empty timePassed text; it is one of the
     * conditions for showing textViewSegmentTime.
     */
    private var hasSegmentProgress: Boolean = false
    /**
     * Last RunSessionDoneData.done value; it chooses between the segment group and the done group
     * whenever the coach panel is collapsed.
     */
    private var done: Boolean = false
    /**
     * Last save-loading flag. onCanSaveChanged reads it, and onSaveLoadingChanged reads the save
     * button's visibility, so the spinner ends up right whichever of the two updates arrives
     * first.
     */
    private var saveLoading: Boolean = false
    /**
     * Read by updateSegmentState, which shows the paused label and icon in place of the segment's
     * own while this is true.
     */
    private var paused: Boolean = false
    /**
     * Null until the first segment type arrives; until then updateSegmentState shows no segment
     * name and no icon.
     */
    private var currentSegmentType: RunSessionViewModel.SegmentType? = null
    /**
     * The latest distance-input dialog, kept so onDistanceInputSpeedChanged can write speed
     * feedback into it; each new dialog replaces the previous reference.
     */
    private var distanceInputDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_run_session)
        // Keeps the display on while this window is visible, so the runner can read the stats
        // without the screen timing out.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Each missing extra gets a default here: training id 0, session type OUTDOOR and a null
        // monitor address.
        val factory = RunSessionViewModel.Factory(
            trainingSessionHelper = TrainingSessionHelper(application),
            existingTrainingId = intent.getIntExtra(EXTRA_TRAINING_ID, 0),
            trainingSessionType = (intent?.getSerializableExtra(EXTRA_TRAINING_TYPE)
                as? TrainingSessionType) ?: TrainingSessionType.OUTDOOR,
            preselectedHeartRateMonitorAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS),
            bleConnectionHelper = BLEConnectionHelper.getInstance()
        )
        // With this activity as owner, the provider returns the existing view model after a
        // configuration change, so the factory is used only when none exists yet. It is passed to
        // BaseActivity's onViewModelReady before any observer is attached.
        viewModel = ViewModelProvider(this, factory).get(RunSessionViewModel::class.java)
        onViewModelReady(viewModel)

        // Observers are bound to this activity's lifecycle and receive values only while it is
        // started. Several handlers read flags written by other handlers (done, coachExpanded,
        // saveLoading), so what a handler shows can depend on which values have already arrived.
        viewModel.closeScreenLiveData.observe(this, Observer { onCloseScreen() })
        viewModel.coachStateLiveData.observe(this, Observer { onCoachStateChanged(it) })
        viewModel.countDownLiveData.observe(this, Observer { onCountdownChanged(it) })
        viewModel.canCancelLiveData.observe(this, Observer { onCanCancelChanged(it) })
        viewModel.canPauseLiveData.observe(this, Observer { onCanPauseChanged(it) })
        viewModel.canResumeLiveData.observe(this, Observer { onCanResumeChanged(it) })
        viewModel.canStopLiveData.observe(this, Observer { onCanStopChanged(it) })
        viewModel.canMarkAsReadyLiveData.observe(this, Observer { onCanMarkAsReadyChanged(it) })
        viewModel.canSaveLiveData.observe(this, Observer { onCanSaveChanged(it) })
        viewModel.canDeleteLiveData.observe(this, Observer { onCanDeleteChanged(it) })
        viewModel.canShareLiveData.observe(this, Observer { onCanShareChanged(it) })
        viewModel.canCloseLiveData.observe(this, Observer { onCanCloseChanged(it) })
        viewModel.pausedLiveData.observe(this, Observer { onPausedChanged(it) })
        viewModel.segmentTypeLiveData.observe(this, Observer { onSegmentTypeChanged(it) })
        viewModel.segmentWeightsLiveData.observe(this, Observer { onSegmentWeightsChanged(it) })
        viewModel.activeSegmentIndexLiveData.observe(this, Observer { onActiveSegmentIndexChanged(it) })
        viewModel.segmentProgressLiveData.observe(this, Observer { onSegmentProgressChanged(it) })
        viewModel.speedLiveData.observe(this, Observer { onSpeedChanged(it) })
        viewModel.timeLiveData.observe(this, Observer { onTimeChanged(it) })
        viewModel.distanceLiveData.observe(this, Observer { onDistanceChanged(it) })
        viewModel.doneLiveData.observe(this, Observer { onDoneChanged(it) })
        viewModel.showStopConfirmationLiveData.observe(this, Observer { onShowStopConfirmation() })
        viewModel.showDeleteConfirmationLiveData.observe(this, Observer { onShowDeleteConfirmation() })
        viewModel.showCloseConfirmationLiveData.observe(this, Observer { onShowCloseConfirmation() })
        viewModel.saveLoadingLiveData.observe(this, Observer { onSaveLoadingChanged(it) })
        viewModel.errorLiveData.observe(this, Observer { onErrorOccurred(it) })
        viewModel.awardLiveData.observe(this, Observer { onAwardChanged(it) })
        viewModel.mutedLiveData.observe(this, Observer { onMutedChanged(it) })
        viewModel.showPlaylistLiveData.observe(this, Observer { onShowPlaylist() })
        viewModel.chatMessageLiveData.observe(this, Observer { onChatMessageChanged(it) })
        viewModel.showChatLiveData.observe(this, Observer { onShowChat() })
        viewModel.gpsStatusLiveData.observe(this, Observer { onGpsStatusChanged(it) })
        viewModel.showDistanceInputLiveData.observe(this, Observer { onShowDistanceInput(it) })
        viewModel.distanceInputSpeedLiveData.observe(this, Observer { onDistanceInputSpeedChanged(it) })
        viewModel.coachAvatarLiveData.observe(this, Observer { onCoachAvatarChanged(it) })
        viewModel.coachNameLiveData.observe(this, Observer { onCoachNameChanged(it) })
        viewModel.navigationLiveData.observe(this, Observer { onNavigationRequested(it) })
        viewModel.heartRateMonitorConnectionStateLiveData.observe(this, Observer { onHeartRateMonitorConnectionStateChanged(it) })
        viewModel.heartRateLiveData.observe(this, Observer { onHeartRateChanged(it) })
        viewModel.heartRateStatusLiveData.observe(this, Observer { onHeartRateStatusChanged(it) })

        // Clicks only report to the view model. It decides the outcome and answers through the
        // LiveData observed above, for example a confirmation dialog or a close request.
        buttonCancel.setOnClickListener { viewModel.onCancelClicked() }
        buttonPause.setOnClickListener { viewModel.onPauseClicked() }
        buttonResume.setOnClickListener { viewModel.onResumeClicked() }
        buttonStop.setOnClickListener { viewModel.onStopClicked() }
        buttonReady.setOnClickListener { viewModel.onReadyClicked() }
        buttonSave.setOnClickListener { viewModel.onSaveClicked() }
        buttonDelete.setOnClickListener { viewModel.onDeleteClicked() }
        buttonShare.setOnClickListener { viewModel.onShareClicked() }
        buttonClose.setOnClickListener { viewModel.onCloseClicked() }
        buttonAudio.setOnClickListener { viewModel.onAudioClicked() }
        buttonMusic.setOnClickListener { viewModel.onMusicClicked() }
        viewCoach.setOnClickListener { viewModel.onCoachClicked() }
        // The award view exposes its close action as a lambda property instead of a click
        // listener.
        awardView.onCloseClickedListener = { viewModel.onCloseAwardClicked() }
        layoutHeartRate.setOnClickListener { viewModel.onHeartRateClicked() }

        // The compound drawables are tinted with each button's text color list, so an icon changes
        // color along with its label in every state, such as disabled.
        TextViewCompat.setCompoundDrawableTintList(buttonStop, buttonStop.textColors)
        TextViewCompat.setCompoundDrawableTintList(buttonPause, buttonPause.textColors)
        TextViewCompat.setCompoundDrawableTintList(buttonResume, buttonResume.textColors)
        TextViewCompat.setCompoundDrawableTintList(buttonReady, buttonReady.textColors)
    }

    /**
     * Does not call super, so back never closes the screen directly. The view model decides, and
     * closing happens only through closeScreenLiveData or a confirmation flow.
     */
    override fun onBackPressed() {
        viewModel.onBackClicked()
    }

    /**
     * The only place where the activity finishes itself, and it runs only when the view model
     * asks.
     */
    private fun onCloseScreen() {
        finish()
    }

    /**
     * Maps each coach state to a label, a progress mode and a panel layout. COUNTDOWN, INTRO and
     * SEARCHING_LOCATION expand the panel with progress, and only COUNTDOWN shows the seconds.
     * RUNNING collapses everything so the segment or done views come back. FEEDBACK expands the
     * panel with the chat views instead of progress. Any other state leaves the views as they are.
     */
    private fun onCoachStateChanged(state: RunSessionViewModel.CoachState) {
        when (state) {
            RunSessionViewModel.CoachState.COUNTDOWN -> {
                textViewCoachState.text = getString(R.string.runSession_label_countdown)
                progressViewCoach.setIndeterminate(false)
                animateCoachView(
                    expand = true,
                    showCountdown = true,
                    showProgress = true,
                    showChat = false
                )
            }
            RunSessionViewModel.CoachState.INTRO -> {
                textViewCoachState.text = getString(R.string.runSession_label_intro)
                progressViewCoach.setIndeterminate(false)
                animateCoachView(
                    expand = true,
                    showCountdown = false,
                    showProgress = true,
                    showChat = false
                )
            }
            RunSessionViewModel.CoachState.SEARCHING_LOCATION -> {
                textViewCoachState.text = getString(R.string.runSession_label_searchingLocation)
                // The location search has no known end, so the coach progress spins instead of
                // filling.
                progressViewCoach.setIndeterminate(true)
                animateCoachView(
                    expand = true,
                    showCountdown = false,
                    showProgress = true,
                    showChat = false
                )
            }
            RunSessionViewModel.CoachState.RUNNING -> {
                textViewCoachState.text = null
                progressViewCoach.setIndeterminate(false)
                animateCoachView(
                    expand = false,
                    showCountdown = false,
                    showProgress = false,
                    showChat = false
                )
            }
            RunSessionViewModel.CoachState.FEEDBACK -> {
                textViewCoachState.text = null
                progressViewCoach.setIndeterminate(false)
                animateCoachView(
                    expand = true,
                    showCountdown = false,
                    showProgress = false,
                    showChat = true
                )
            }
            else -> Unit
        }
    }

    /**
     * secondsLeft is shown as whole text, while the ring animates to the matching fraction.
     */
    private fun onCountdownChanged(countdown: RunSessionViewModel.Countdown) {
        textViewCoachCountdown.text = countdown.secondsLeft.toString()
        progressViewCoach.setProgress(countdown.progress, animate = true)
    }

    /**
     * A null speed shows the shared placeholder text in place of an empty field.
     */
    private fun onSpeedChanged(speed: String?) {
        textViewSpeed.text = speed ?: getString(R.string.runSession_stats_labelNoValue)
    }

    private fun onTimeChanged(time: String) {
        textViewTime.text = time
    }

    /**
     * Same null-to-placeholder rule as the speed field.
     */
    private fun onDistanceChanged(distance: String?) {
        textViewDistance.text = distance ?: getString(R.string.runSession_stats_labelNoValue)
    }

    /**
     * A free run always uses run_free. Otherwise the color comes from the intensity level, or
     * text_gray when there is none. The progress and segments views receive the color resource id,
     * while the texts and the icon tint receive the resolved color int.
     */
    private fun onSegmentTypeChanged(segmentType: RunSessionViewModel.SegmentType) {
        currentSegmentType = segmentType
        val colorRes = if (segmentType.isFreeRun) {
            R.color.run_free
        } else {
            segmentType.intensityLevel?.colorRes ?: R.color.text_gray
        }
        val color = ContextCompat.getColor(this, colorRes)
        progressViewSegment.setProgressColor(colorRes)
        textViewSegmentTime.setTextColor(color)
        ImageViewCompat.setImageTintList(imageViewSegmentIcon, ColorStateList.valueOf(color))
        textViewSegmentName.setTextColor(color)
        segmentsView.setActiveColor(colorRes)
        // Refreshes the name and icon for the new type; while paused, the paused label and icon
        // stay in place.
        updateSegmentState()
    }

    /**
     * An empty timePassed hides the segment time. It is shown only when the session is not done
     * and the coach panel is collapsed, the same rule that animateCoachView and onDoneChanged
     * apply.
     */
    private fun onSegmentProgressChanged(segmentProgress: RunSessionViewModel.SegmentProgress) {
        hasSegmentProgress = segmentProgress.timePassed.isNotEmpty()
        textViewSegmentTime.text = segmentProgress.timePassed
        textViewSegmentTime.isVisible = hasSegmentProgress && !done && !coachExpanded
        progressViewSegment.setProgress(segmentProgress.progress, animate = true)
    }

    /**
     * Only stored and re-rendered; pausing itself is decided by the view model.
     */
    private fun onPausedChanged(paused: Boolean) {
        this.paused = paused
        updateSegmentState()
    }

    private fun onSegmentWeightsChanged(weights: List<Float>) {
        segmentsView.setSegmentWeights(weights)
    }

    private fun onActiveSegmentIndexChanged(index: Int) {
        segmentsView.setActiveSegmentIndex(index)
    }

    /**
     * Re-run after each visibility change in layoutActions, because the set of visible children
     * has changed.
     */
    private fun onCanCancelChanged(canCancel: Boolean) {
        buttonCancel.isVisible = canCancel
        layoutActions.makeChildrenEqual()
    }

    private fun onCanPauseChanged(canPause: Boolean) {
        buttonPause.isVisible = canPause
        layoutActions.makeChildrenEqual()
    }

    private fun onCanResumeChanged(canResume: Boolean) {
        buttonResume.isVisible = canResume
        layoutActions.makeChildrenEqual()
    }

    private fun onCanStopChanged(canStop: Boolean) {
        buttonStop.isVisible = canStop
        layoutActions.makeChildrenEqual()
    }

    private fun onCanMarkAsReadyChanged(canMarkAsReady: Boolean) {
        buttonReady.isVisible = canMarkAsReady
        layoutActions.makeChildrenEqual()
    }

    /**
     * The spinner appears only while loading and while the save button is visible, the same rule
     * as in onSaveLoadingChanged.
     */
    private fun onCanSaveChanged(canSave: Boolean) {
        buttonSave.isVisible = canSave
        progressViewSave.isVisible = saveLoading && canSave
    }

    private fun onCanDeleteChanged(canDelete: Boolean) {
        buttonDelete.isVisible = canDelete
        layoutActions.makeChildrenEqual()
    }

    private fun onCanShareChanged(canShare: Boolean) {
        buttonShare.isVisible = canShare
    }

    private fun onCanCloseChanged(canClose: Boolean) {
        buttonClose.isVisible = canClose
        layoutActions.makeChildrenEqual()
    }

    /**
     * Done and segment groups swap on the done flag, and both stay hidden while the coach panel is
     * expanded. The heart-rate overview also needs both max and average values. The average is
     * rounded to the nearest whole number, for example 141.6 becomes 142.
     */
    private fun onDoneChanged(data: RunSessionDoneData) {
        done = data.done
        groupDone.isVisible = done && !coachExpanded
        groupSegment.isVisible = !done && !coachExpanded
        textViewSegmentTime.isVisible = hasSegmentProgress && !done && !coachExpanded
        groupDoneHeartRateOverview.isVisible = done && !coachExpanded && data.maxHeartRate != null && data.averageHeartRate != null
        textViewAverageHeartRate.text = data.averageHeartRate?.roundToInt().toString()
        textViewMaxHeartRate.text = data.maxHeartRate.toString()
    }

    /**
     * In these confirmation dialogs the cancel button only dismisses; only the positive button
     * reports to the view model.
     */
    private fun onShowStopConfirmation() {
        Dialog(this)
            .setMessage(R.string.stopRun_alert_message)
            .setPositiveButton(R.string.stopRun_alert_confirm) {
                viewModel.onConfirmStopClicked()
            }
            .setNegativeButton(R.string.general_button_cancel)
            .show()
    }

    private fun onShowDeleteConfirmation() {
        Dialog(this)
            .setMessage(R.string.runSession_deleteConfirmation_message)
            .setPositiveButton(R.string.runSession_deleteConfirmation_positive) {
                viewModel.onConfirmDeletionClicked()
            }
            .setNegativeButton(R.string.general_button_cancel)
            .show()
    }

    private fun onShowCloseConfirmation() {
        Dialog(this)
            .setMessage(R.string.runSession_closeConfirmation_message)
            .setPositiveButton(R.string.general_button_ok) {
                viewModel.onConfirmCloseClicked()
            }
            .setNegativeButton(R.string.general_button_cancel)
            .show()
    }

    /**
     * While loading, the text and check icon are removed so the spinner is the button's only
     * content; both come back once loading ends.
     */
    private fun onSaveLoadingChanged(loading: Boolean) {
        saveLoading = loading
        buttonSave.text = if (loading) null else getString(R.string.general_save)
        buttonSave.icon = if (!loading) ContextCompat.getDrawable(this, R.drawable.ic_check_small) else null
        progressViewSave.isVisible = loading && buttonSave.isVisible
    }

    /**
     * SAVE is the only error kind handled. The user chooses between retrying now and deferring the
     * save, and each choice reports to the view model.
     */
    private fun onErrorOccurred(error: RunSessionViewModel.Error) {
        when (error) {
            RunSessionViewModel.Error.SAVE -> {
                Dialog(this)
                    .setMessage(R.string.runSession_saveError_message)
                    .setPositiveButton(R.string.general_button_retry) { viewModel.onRetrySaveClicked() }
                    .setNegativeButton(R.string.runSession_saveError_saveLater) { viewModel.onSaveLaterClicked() }
                    .show()
            }
        }
    }

    /**
     * A null award hides the award view. Otherwise the view is filled first and then shown.
     */
    private fun onAwardChanged(awardWrapper: AwardWrapper?) {
        awardWrapper?.let {
            awardView.setAward(awardWrapper.earnedAward, awardWrapper.award, awardWrapper.runSession)
        }
        awardView.isVisible = awardWrapper != null
    }

    private fun onMutedChanged(muted: Boolean) {
        buttonAudio.setImageResource(if (muted) R.drawable.ic_audio_off else R.drawable.ic_audio_on)
    }

    /**
     * Opens the playlist link with any app that handles ACTION_VIEW. If none is installed, the
     * exception is swallowed and the screen stays as it is.
     */
    private fun onShowPlaylist() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.general_spotifyPlaylistUrl))))
        } catch (ex: ActivityNotFoundException) {
            // No app can open the playlist link; ignore
        }
    }

    private fun onChatMessageChanged(message: String) {
        textViewCoachChat.text = message
    }

    private fun onShowChat() {
        startActivity(ChatActivity.getIntent(this))
    }

    /**
     * The status supplies the icon, icon color and text color. A null nameRes clears the label
     * instead of leaving the old text.
     */
    private fun onGpsStatusChanged(gpsStatus: RunSessionViewModel.GpsStatus) {
        textViewGps.setDrawableTop(gpsStatus.iconRes, gpsStatus.iconColorRes)
        textViewGps.setTextColor(ContextCompat.getColor(textViewGps.context, gpsStatus.textColorRes))
        textViewGps.text = gpsStatus.nameRes?.let { getString(it) }
    }

    /**
     * The positive button passes no text. The entered value reaches the view model only through
     * the input-changed stream subscribed below, which reports every edit. When canCancel is false
     * there is no cancel button and no cancel listener, and the dialog is not cancelable, so the
     * user can leave it only by saving.
     */
    private fun onShowDistanceInput(state: RunSessionViewModel.DistanceInputState) {
        val dialog = Dialog(this)
            .setTitle(text = state.title, colored = true)
            .setMessage(message = state.message)
            .setInput(labelRes = R.string.stopRun_alertDistance_distanceTextField_label,
                hintRes = R.string.stopRun_alertDistance_distanceTextField_hint,
                suffixRes = R.string.stopRun_alertDistance_distanceTextField_suffix,
                defaultValue = state.defaultInput,
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            .setPositiveButton(R.string.general_save) {
                viewModel.onDistanceEntered()
            }
        if (state.canCancel) {
            dialog.setNegativeButton(R.string.general_button_cancel) { viewModel.onDistanceInputCanceled() }
            dialog.setCancelListener { viewModel.onDistanceInputCanceled() }
        }
        dialog.setCancelable(state.canCancel)
        // The subscription is handed to BaseActivity through addDisposable, which holds it
        // together with the activity's other disposables.
        addDisposable(dialog.getInputChangedListener()
            .map { it.toString() }
            .subscribe { viewModel.onDistanceInputChanged(it) })
        dialog.show()
        distanceInputDialog = dialog
    }

    /**
     * Feedback is written only into a dialog that is still showing. A null speed passes null,
     * which clears the feedback line.
     */
    private fun onDistanceInputSpeedChanged(formattedSpeed: String?) {
        distanceInputDialog?.takeIf { it.isShowing }?.setInputFeedback(
            formattedSpeed?.let { getString(R.string.stopRun_alertDistance_speedIndication, it) })
    }

    /**
     * Loaded with ic_user as the placeholder and a circle transformation.
     */
    private fun onCoachAvatarChanged(assetUrl: String?) {
        ImageLoader.loadImage(
            imageViewCoach,
            url = assetUrl,
            placeholderRes = R.drawable.ic_user,
            transformation = ImageLoader.Transformation.Circle
        )
    }

    /**
     * A null name becomes an empty string, so the format always gets an argument.
     */
    private fun onCoachNameChanged(name: String?) {
        textViewCoachTitle.text = getString(R.string.general_coach_name, name.orEmpty())
    }

    /**
     * Clones the current constraints of layoutRoot so the rest of the layout is kept, then changes
     * visibilities and anchors. Visibility goes through the set because applyTo rewrites the
     * visibility of every child it cloned. beginDelayedTransition must come before applyTo so the
     * transition captures the old layout and animates the change.
     */
    private fun animateCoachView(
        expand: Boolean,
        showCountdown: Boolean,
        showProgress: Boolean,
        showChat: Boolean
    ) {
        // Stored first so later progress and done updates keep using this panel state.
        coachExpanded = expand

        val set = ConstraintSet()
        set.clone(layoutRoot)
        set.setVisibility(progressViewCoach.id, if (showProgress) VISIBLE else GONE)
        set.setVisibility(textViewCoachState.id, if (expand) VISIBLE else GONE)
        set.setVisibility(textViewCoachCountdown.id, if (showCountdown) VISIBLE else GONE)
        // The segment group shows only when the panel is collapsed and the session is not done;
        // the done group shows when the panel is collapsed and the session is done.
        set.setVisibility(groupSegment.id, if (!expand && !done) VISIBLE else GONE)
        set.setVisibility(textViewSegmentTime.id, if (hasSegmentProgress && !expand && !done) VISIBLE else GONE)
        set.setVisibility(groupDone.id, if (!expand && done) VISIBLE else GONE)
        set.setVisibility(textViewCoachTitle.id, if (showChat) VISIBLE else GONE)
        set.setVisibility(textViewCoachChat.id, if (showChat) VISIBLE else GONE)
        set.setVisibility(imageViewCoachChevron.id, if (showChat) VISIBLE else GONE)
        // When expanded, the coach view's bottom is pinned to the top of viewAnchorCoachExpanded.
        // When collapsed, its bottom lines up with the bottom of viewCoachCollapsedSpacer.
        if (expand) {
            set.connect(viewCoach.id, ConstraintSet.BOTTOM, viewAnchorCoachExpanded.id, ConstraintSet.TOP)
        } else {
            set.connect(viewCoach.id, ConstraintSet.BOTTOM, viewCoachCollapsedSpacer.id, ConstraintSet.BOTTOM)
        }
        // With chat visible, the avatar sits above the coach title. Otherwise its bottom
        // constraint is removed so the title, now gone, does not position it.
        if (showChat) {
            set.connect(imageViewCoach.id, ConstraintSet.BOTTOM, textViewCoachTitle.id, ConstraintSet.TOP)
        } else {
            set.clear(imageViewCoach.id, ConstraintSet.BOTTOM)
        }

        TransitionManager.beginDelayedTransition(layoutRoot)
        set.applyTo(layoutRoot)
    }

    /**
     * Works out the segment name and icon from currentSegmentType. Icon 0 passed to
     * setImageResource shows no image, which covers both no type and a level without an icon. Free
     * runs use the large pause icon and other segments the normal one. While paused, the paused
     * label and pause icon replace the segment's own.
     */
    private fun updateSegmentState() {
        val name = when {
            currentSegmentType == null -> null
            currentSegmentType!!.isFreeRun -> R.string.runSession_freeRun_title
            else -> currentSegmentType!!.intensityLevel?.titleRes
        }
        val icon = when {
            currentSegmentType == null -> 0
            currentSegmentType!!.isFreeRun -> R.drawable.ic_run_free
            else -> currentSegmentType!!.intensityLevel?.iconRes ?: 0
        }
        val pauseIcon =
            if (currentSegmentType != null && currentSegmentType!!.isFreeRun) R.drawable.ic_pause_large
            else R.drawable.ic_pause

        textViewSegmentName.text = if (paused) getString(R.string.runSession_statePaused) else name?.let { getString(it) }
        imageViewSegmentIcon.setImageResource(if (paused) pauseIcon else icon)
    }

    /**
     * Only two navigation targets are handled; any other value is ignored.
     */
    private fun onNavigationRequested(navigation: RunSessionViewModel.Navigation) {
        if (navigation is RunSessionViewModel.Navigation.HeartRateMonitorSettings) {
            startActivity(HeartRateMonitorsActivity.getIntent(this))
        } else if (navigation is RunSessionViewModel.Navigation.Share) {
            startActivity(ShareActivity.getIntent(this, navigation.runSession, navigation.wayPoints))
        }
    }

    /**
     * Shown as a whole number; onHeartRateStatusChanged sets its color.
     */
    private fun onHeartRateChanged(heartRate: Int) {
        textViewHeartRate.text = heartRate.toString()
    }

    /**
     * The value shows only while connected, and the spinner only while connecting but not yet
     * connected. The heart icon is red when connected and gray otherwise.
     */
    private fun onHeartRateMonitorConnectionStateChanged(data: HeartRateMonitorConnectData) {
        textViewHeartRate.isVisible = data.isConnected
        progressViewHeartRate.isVisible = data.isConnecting && !data.isConnected
        val heartRateIcon = if (data.isConnected) R.drawable.ic_heart_red else R.drawable.ic_heart_gray
        imageViewHeartRate.setImageResource(heartRateIcon)
    }

    /**
     * NORMAL hides the status text and shows the rate in gray. TOO_HIGH and TOO_LOW show their
     * message and turn the rate red. The when covers all three values, so adding a status makes
     * this fail to compile until it is handled.
     */
    private fun onHeartRateStatusChanged(heartRateStatus: HeartRateStatus) {
        textViewHeartRateStatus.isVisible = heartRateStatus != HeartRateStatus.NORMAL
        val heartRateTextColor = if (heartRateStatus == HeartRateStatus.NORMAL) R.color.text_gray else R.color.text_red
        textViewHeartRate.setTextColor(ContextCompat.getColor(this, heartRateTextColor))
        val heartRateStatusText = when (heartRateStatus) {
            HeartRateStatus.NORMAL -> ""
            HeartRateStatus.TOO_HIGH -> getString(R.string.runSession_maxHeartRateExceeded)
            HeartRateStatus.TOO_LOW -> getString(R.string.runSession_minHeartRateNotReached)
        }
        textViewHeartRateStatus.text = heartRateStatusText
    }
}
