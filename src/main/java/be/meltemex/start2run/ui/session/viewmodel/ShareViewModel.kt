/*
 * Drives a screen that shares a finished run as an image. It loads the session's figures and route
 * into ShareHelper, offers a list of backgrounds, and exposes the rendered preview, the share URI,
 * a loading flag and one-shot events through LiveData. Backgrounds start from the generic and
 * coach lists in preferences and grow when a camera or gallery photo is processed. The selected
 * background is mirrored both into the list items and into ShareHelper. Sharing and photo
 * processing run on the io scheduler, report back on the main thread, and hand their subscriptions
 * to addDisposable.
 */
package be.meltemex.start2run.ui.session.viewmodel

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.extensions.formatOneDecimal
import be.meltemex.start2run.extensions.toKilometerPerHour
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.ui.session.model.ShareBackground
import be.meltemex.start2run.ui.session.model.ShareBackgroundListItem
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.FileHelper
import be.meltemex.start2run.utils.FilePicker
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.utils.ShareHelper
import be.meltemex.start2run.utils.SingleLiveEvent
import be.meltemex.start2run.utils.location.LatLng

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

class ShareViewModel(
    runSession: RunSession,
    wayPoints: List<LatLng>,
    private val fileHelper: FileHelper,
    private val shareHelper: ShareHelper,
    private val filePicker: FilePicker
) : BaseViewModel(), FilePicker.FilePickerErrorListener {

    val sharePreviewLiveData: LiveData<Bitmap>
        get() = sharePreviewMutableLiveData
    val closeScreenLiveData: LiveData<Unit>
        get() = closeScreenMutableLiveData
    val shareImageLiveData: LiveData<Uri>
        get() = shareImageMutableLiveData
    val shareLoadingLiveData: LiveData<Boolean>
        get() = shareLoadingMutableLiveData
    val backgroundsLiveData: LiveData<List<ShareBackgroundListItem>>
        get() = backgroundsMutableLiveData
    val messageLiveData: LiveData<Message>
        get() = messageMutableLiveData
    val navigationLiveData: LiveData<Navigation>
        get() = navigationMutableLiveData
    val errorLiveData: LiveData<Error>
        get() = errorMutableLiveData

    private val sharePreviewMutableLiveData = MutableLiveData<Bitmap>()
    /**
     * Events such as close, share URI, messages, navigation and errors use SingleLiveEvent, while
     * preview, loading and the background list use plain MutableLiveData.
     */
    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    private val shareImageMutableLiveData = SingleLiveEvent<Uri>()
    private val shareLoadingMutableLiveData = MutableLiveData<Boolean>()
    private val backgroundsMutableLiveData = MutableLiveData<List<ShareBackgroundListItem>>()
    private val messageMutableLiveData = SingleLiveEvent<Message>()
    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    private val errorMutableLiveData = SingleLiveEvent<Error>()
    private val backgrounds: MutableList<ShareBackground> = mutableListOf()
    /**
     * Stays null until ShareHelper's callback delivers a bitmap, so onShareClicked does nothing
     * before then.
     */
    private var preview: Bitmap? = null
    /**
     * Compared with == and != against list entries, so ShareBackground equality decides which item
     * shows as selected and whether a reselection counts.
     */
    private var selectedBackground: ShareBackground? = null

    init {
        with(backgrounds) {
            // Generic backgrounds come before coach ones, and a null list from preferences adds
            // nothing.
            addAll(PreferencesHelper.getCoachAssetGenericShareList()?.map { ShareBackground.Generic(it) } ?: emptyList())
            addAll(PreferencesHelper.getCoachAssetCoachShareList()?.map { ShareBackground.Coach(it) } ?: emptyList())
        }

        // If both preference lists are empty the selection stays null, and the setBackground call
        // further down is skipped.
        selectedBackground = backgrounds.firstOrNull()

        updateBackgroundsList()

        // The callback stores the bitmap for later sharing and also publishes it for display.
        shareHelper.getShareBitmapWhenReady { bitmap ->
            preview = bitmap
            sharePreviewMutableLiveData.value = bitmap
        }

        // A session without a training or scheme gets the free-run title, and a missing training
        // name becomes an empty string.
        val schemeName = runSession.training?.scheme?.name ?: ResourceProvider.getFreeRunTitleString()
        val trainingName = runSession.training?.name ?: ""
        val distance = (runSession.distance / 1000).formatOneDecimal()
        val speed = runSession.averageSpeed.toKilometerPerHour().formatOneDecimal()
        val time = DateTimeUtil.formatElapsedTime(runSession.effectiveTime, true)

        // The texts and route are set before the first background, and the background is set only
        // when one exists.
        shareHelper.setData(schemeName, trainingName, distance, speed, time, wayPoints)
        selectedBackground?.let { shareHelper.setBackground(it) }

        // Registers this class so that picker failures arrive at the two error overrides below.
        filePicker.setErrorListener(this);
    }

    fun onShareClicked() {
        // A tap before the preview exists is ignored, and no analytics event is logged.
        preview?.let {
            AnalyticsHelper.onSessionShareTapped()
            share(it)
        }
    }

    fun onCloseClicked() {
        closeScreenMutableLiveData.call()
    }

    fun onBackgroundSelected(background: ShareBackground) {
        // Reselecting the current background does nothing, so the list and ShareHelper are not
        // touched again.
        if (background != selectedBackground) {
            selectedBackground = background
            updateBackgroundsList()
            shareHelper.setBackground(background)
        }
    }

    fun onCameraClicked() {
        // Only emits the message and opens no picker itself.
        messageMutableLiveData.value = Message.PhotoSource
    }

    fun onOpenCameraClicked() {
        // The FilePicker travels with the navigation event so the view can launch it; the result
        // comes back through processCameraResult.
        navigationMutableLiveData.value = Navigation.Camera(filePicker);
    }

    fun processCameraResult() {
        processPickedFile { filePicker.processCameraResult() }
    }

    override fun onErrorUnableToCreateCameraFile() {
        errorMutableLiveData.value = Error.UNABLE_TO_CREATE_CAMERA_FILE_ERROR
    }

    fun onOpenGalleryClicked() {
        navigationMutableLiveData.value = Navigation.Gallery(filePicker)

    }

    fun processPickerResult(result: Intent?) {
        processPickedFile { filePicker.processPickerResult(result) }
    }

    override fun onErrorNoMatchingAppInstalled() {
        errorMutableLiveData.value = Error.NO_MATCHING_APP_INSTALLED_ERROR
    }

    private fun share(bitmap: Bitmap) {
        // The flag is cleared on both success and error, and an error gives no other signal to the
        // view.
        shareLoadingMutableLiveData.value = true
        val disposable = Single.fromCallable {
            // Creating the file and resolving its URI happen inside fromCallable, so they run on
            // the io scheduler.
            val shareFile = fileHelper.createShareFile(bitmap)
            fileHelper.getUriForShareFile(shareFile)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                shareImageMutableLiveData.value = it
                shareLoadingMutableLiveData.value = false
            }, {
                shareLoadingMutableLiveData.value = false
            })
        addDisposable(disposable)
    }

    private fun updateBackgroundsList() {
        // Rebuilds the whole list each call, so it must run after any change to backgrounds or to
        // the selection.
        backgroundsMutableLiveData.value = this.backgrounds.map {
            ShareBackgroundListItem(it == selectedBackground, it)
        }
    }

    /**
     * The given function runs on the io scheduler, and any exception it throws becomes
     * PICKED_FILE_PROCESSING_ERROR.
     */
    private fun processPickedFile(processingMethod: () -> File) {
        val disposable = Single.fromCallable {
            processingMethod();
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The picked photo is put first in the list and selected
                val cameraBackground = ShareBackground.Camera(it)

                // Each processed photo is prepended and none are removed, so repeated photos
                // accumulate at the front.
                backgrounds.add(0, cameraBackground)
                selectedBackground = cameraBackground
                updateBackgroundsList()

                shareHelper.setBackground(cameraBackground)
            }, {
                errorMutableLiveData.value = Error.PICKED_FILE_PROCESSING_ERROR
            })
        addDisposable(disposable)

    }

    /**
     * Requests for the view to show something, currently only the photo-source choice.
     */
    sealed class Message {
        object PhotoSource : Message()
    }

    /**
     * Each destination carries the FilePicker the view needs to start the pick.
     */
    sealed class Navigation {
        class Gallery(val filePicker: FilePicker) : Navigation()
        class Camera(val filePicker: FilePicker) : Navigation()
    }

    /**
     * Set by the picker's error callbacks and by failed photo processing.
     */
    enum class Error {
        NO_MATCHING_APP_INSTALLED_ERROR,
        PICKED_FILE_PROCESSING_ERROR,
        UNABLE_TO_CREATE_CAMERA_FILE_ERROR
    }

    class Factory(
        private val runSession: RunSession,
        private val wayPoints: List<LatLng>,
        private val fileHelper: FileHelper,
        private val shareHelper: ShareHelper,
        private val filePicker: FilePicker
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Builds a ShareViewModel from the stored arguments and casts it to T without checking
            // modelClass.
            return ShareViewModel(runSession, wayPoints, fileHelper, shareHelper, filePicker) as T
        }
    }
}
