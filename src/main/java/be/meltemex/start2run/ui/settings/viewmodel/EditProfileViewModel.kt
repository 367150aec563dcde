/*
 * Loads the user once at creation and spreads them over per-field LiveData that the form binds to.
 * Edits are collected in those LiveData and in private fields for gender, birthdate and a picked
 * avatar file. Avatar changes go through the injected FilePicker: the view opens the camera or the
 * picker with it, passes the result back, and processPickedFile turns it into a File on the io
 * scheduler. onSaveClicked validates names and weight in order and only then calls updateUser,
 * which sends the collected values together with any picked file and closes the screen on success.
 * Load and save failures go to checkError, while validation and picker problems are emitted as
 * Error values.
 */
package be.meltemex.start2run.ui.settings.viewmodel

import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.extensions.isValidInput
import be.meltemex.start2run.model.User
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.FilePicker
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Calendar

/**
 * Edits the user's names, gender, birthdate, weight and avatar. Nothing is sent before save; a new
 * avatar is uploaded then. The back button shows only when openedFromOtherSetting is true.
 */
class EditProfileViewModel(
    private val filePicker: FilePicker,
    openedFromOtherSetting: Boolean
) : BaseViewModel(), FilePicker.FilePickerErrorListener {

    companion object {
        /**
         * Heaviest weight in kg that is accepted.
         */
        private const val MAX_BODY_WEIGHT = 300f
    }

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    private val closeFlowMutableLiveData = SingleLiveEvent<Unit>()
    private val backButtonVisibleMutableLiveData = MutableLiveData(openedFromOtherSetting)
    private val changeAvatarMutableLiveData = SingleLiveEvent<Unit>()
    private val openCameraMutableLiveData = SingleLiveEvent<FilePicker>()
    private val openPickerMutableLiveData = SingleLiveEvent<FilePicker>()
    /**
     * Holds either the remote avatar URLs of the loaded user or, after a pick, the local file path
     * with no backup.
     */
    private val avatarMutableLiveData = MutableLiveData<AvatarUrlWrapper>()
    private val firstNameMutableLiveData = MutableLiveData<String>()
    private val lastNameMutableLiveData = MutableLiveData<String>()
    private val emailMutableLiveData = MutableLiveData<String>()
    /**
     * Offers every Gender constant, in declaration order.
     */
    private val gendersMutableLiveData = MutableLiveData(User.Gender.values().asList())
    private val genderMutableLiveData = MutableLiveData<User.Gender>()
    private val birthdateMutableLiveData = MutableLiveData<String>()
    /**
     * The user's raw weight text. Null means no weight is known, and the text is only parsed on
     * save.
     */
    private val bodyWeightMutableLiveData = MutableLiveData<String?>()
    /**
     * Carries the Calendar that the date picker should open on.
     */
    private val openDatePickerMutableLiveData = SingleLiveEvent<Calendar>()
    private val errorMutableLiveData = SingleLiveEvent<Error>()

    val closeScreenLiveData: LiveData<Unit> = closeScreenMutableLiveData
    val closeFlowLiveData: LiveData<Unit> = closeFlowMutableLiveData
    val backButtonVisibleLiveData: LiveData<Boolean> = backButtonVisibleMutableLiveData
    val changeAvatarLiveData: LiveData<Unit> = changeAvatarMutableLiveData
    val openCameraLiveData: LiveData<FilePicker> = openCameraMutableLiveData
    val openPickerLiveData: LiveData<FilePicker> = openPickerMutableLiveData
    val avatarLiveDataWrapper: LiveData<AvatarUrlWrapper> = avatarMutableLiveData
    val firstNameLiveData: LiveData<String> = firstNameMutableLiveData
    val lastNameLiveData: LiveData<String> = lastNameMutableLiveData
    val emailLiveData: LiveData<String> = emailMutableLiveData
    val gendersLiveData: LiveData<List<User.Gender>> = gendersMutableLiveData
    val genderLiveData: LiveData<User.Gender> = genderMutableLiveData
    val birthdateLiveData: LiveData<String> = birthdateMutableLiveData
    val bodyWeightLiveData: LiveData<String?> = bodyWeightMutableLiveData
    val openDatePickerLiveData: LiveData<Calendar> = openDatePickerMutableLiveData
    val errorLiveData: LiveData<Error> = errorMutableLiveData

    /**
     * This field and the next two are the values updateUser sends. Null means not chosen: an
     * untouched avatar, or a user with no gender or birthdate, is sent as null.
     */
    private var avatarFile: File? = null
    private var gender: User.Gender? = null
    private var birthdate: Long? = null

    /**
     * The listener is registered first so FilePicker errors reach this model. getUser starts right
     * away, so loading shows as soon as the model exists.
     */
    init {
        filePicker.setErrorListener(this)
        getUser()
    }

    private fun getUser() {
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.getUserOnce()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->
                    loadingMutableLiveData.value = false
                    // The medium URL is tried first, with the original URL as its backup. Both are
                    // null when the user has no avatar.
                    avatarMutableLiveData.value = AvatarUrlWrapper(user.avatar?.mediumUrl, user.avatar?.originalUrl)
                    // Missing names and email become empty strings.
                    firstNameMutableLiveData.value = user.firstName ?: ""
                    lastNameMutableLiveData.value = user.lastName ?: ""
                    emailMutableLiveData.value = user.email ?: ""
                    // Goes through onGenderSelected and setBirthdate so the private fields used by
                    // updateUser are filled along with the LiveData. A null gender or birthdate
                    // leaves both untouched.
                    user.gender?.let { onGenderSelected(it) }
                    user.birthdate?.let { setBirthdate(DateTimeUtil.parseApiDateWithoutTime(it)) }
                    // A weight of 0 means none was ever entered, so the field stays empty.
                    bodyWeightMutableLiveData.value = if (user.bodyWeight > 0f) user.bodyWeight.toString() else null
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    /**
     * Keeps the milliseconds for saving and for the picker, plus a formatted string for display.
     * Change the birthdate only through this method so the two stay in step.
     */
    private fun setBirthdate(birthdate: Long) {
        this.birthdate = birthdate
        birthdateMutableLiveData.value = DateTimeUtil.formatDate(birthdate)
    }

    fun onFirstNameEntered(firstName: String) {
        firstNameMutableLiveData.value = firstName
    }

    fun onLastNameEntered(lastName: String) {
        lastNameMutableLiveData.value = lastName
    }

    /**
     * Stored as raw text. Parsing and range checks wait for onSaveClicked.
     */
    fun onBodyWeightEntered(bodyWeight: String) {
        bodyWeightMutableLiveData.value = bodyWeight
    }

    fun onGenderSelected(gender: User.Gender) {
        this.gender = gender
        genderMutableLiveData.value = gender
    }

    fun onCloseClicked() {
        closeFlowMutableLiveData.call()
    }

    fun onBackClicked() {
        closeScreenMutableLiveData.call()
    }

    fun onChangeAvatarClicked() {
        changeAvatarMutableLiveData.call()
    }

    /**
     * The FilePicker itself is sent so the view can start the camera with it. Its result has to
     * come back through processCameraResult.
     */
    fun onOpenCamera() {
        openCameraMutableLiveData.value = filePicker
    }

    /**
     * Same as onOpenCamera, but for the picker. The picker's Intent comes back through
     * processPickerResult.
     */
    fun onOpenPicker() {
        openPickerMutableLiveData.value = filePicker
    }

    /**
     * The picker opens on the stored birthdate, or on today when there is none.
     */
    fun onLayoutBirthdateClicked() {
        openDatePickerMutableLiveData.value = Calendar.getInstance().apply { birthdate?.let { timeInMillis = it } }
    }

    /**
     * monthOfYear is zero-based, as Calendar.MONTH.
     */
    fun onBirthdatePicked(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Calendar.getInstance starts at the current moment, and set(year, month, day) changes
        // only the date fields, so the stored milliseconds keep the current hour and minute.
        setBirthdate(Calendar.getInstance().apply { set(year, monthOfYear, dayOfMonth) }.timeInMillis)
    }

    fun processCameraResult() {
        processPickedFile { filePicker.processCameraResult() }
    }

    fun processPickerResult(result: Intent?) {
        processPickedFile { filePicker.processPickerResult(result) }
    }

    /**
     * Called by FilePicker through the listener registered in init. The same holds for the next
     * override.
     */
    override fun onErrorNoMatchingAppInstalled() {
        errorMutableLiveData.value = Error.NO_MATCHING_APP_INSTALLED_ERROR
    }

    override fun onErrorUnableToCreateCameraFile() {
        errorMutableLiveData.value = Error.UNABLE_TO_CREATE_CAMERA_FILE_ERROR
    }

    /**
     * Runs the FilePicker call on the io scheduler. Any exception it throws becomes
     * PICKED_FILE_PROCESSING_ERROR, and avatarFile keeps its previous value.
     */
    private fun processPickedFile(processingMethod: () -> File) {
        addDisposable(
            Single.fromCallable { processingMethod() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The picked photo is shown at once and uploaded on save.
                    avatarFile = it
                    avatarMutableLiveData.value = AvatarUrlWrapper(it.absolutePath, null)
                }, {
                    errorMutableLiveData.value = Error.PICKED_FILE_PROCESSING_ERROR
                })
        )
    }

    /**
     * The checks run in this order and only the first failure is reported.
     */
    fun onSaveClicked() {
        val firstName = firstNameMutableLiveData.value
        val lastName = lastNameMutableLiveData.value
        // Example: "72.5" parses and saves. "abc", an empty field or a null value gives null and
        // WEIGHT_INVALID, and "0" also gives WEIGHT_INVALID. "300" passes because only values
        // above MAX_BODY_WEIGHT are rejected, while "300.1" gives WEIGHT_TOO_HIGH.
        val bodyWeight = bodyWeightMutableLiveData.value?.toFloatOrNull()
        when {
            !firstName.isValidInput() -> errorMutableLiveData.value = Error.FIRST_NAME_INVALID
            !lastName.isValidInput() -> errorMutableLiveData.value = Error.LAST_NAME_INVALID
            bodyWeight == null || bodyWeight <= 0f -> errorMutableLiveData.value = Error.WEIGHT_INVALID
            bodyWeight > MAX_BODY_WEIGHT -> errorMutableLiveData.value = Error.WEIGHT_TOO_HIGH
            else -> updateUser(firstName!!, lastName!!, bodyWeight)
        }
    }

    private fun updateUser(firstName: String, lastName: String, bodyWeight: Float) {
        // Loading stays on until the update succeeds or fails.
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.updateUser(avatarFile, firstName, lastName, gender, birthdate, bodyWeight)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    // On success only this screen is closed. The form is not reloaded.
                    closeScreenMutableLiveData.call()
                }, {
                    loadingMutableLiveData.value = false
                    // On failure the form keeps what was entered, so saving can be tried again.
                    checkError(it)
                })
        )
    }

    /**
     * backupUrl is loaded when url fails.
     */
    data class AvatarUrlWrapper(val url: String?, val backupUrl: String?)

    /**
     * The first four errors come from onSaveClicked validation. The other three come from the
     * avatar path.
     */
    enum class Error {
        FIRST_NAME_INVALID,
        LAST_NAME_INVALID,
        WEIGHT_INVALID,
        WEIGHT_TOO_HIGH,
        NO_MATCHING_APP_INSTALLED_ERROR,
        PICKED_FILE_PROCESSING_ERROR,
        UNABLE_TO_CREATE_CAMERA_FILE_ERROR
    }

    /**
     * Passes the shared FilePicker and the back-button flag to the model. The cast ignores
     * modelClass.
     */
    class Factory(
        private val filePicker: FilePicker,
        private val openedFromOtherSetting: Boolean
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return EditProfileViewModel(filePicker, openedFromOtherSetting) as T
        }
    }
}
