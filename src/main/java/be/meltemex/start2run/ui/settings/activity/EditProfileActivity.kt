/*
 * Shows and edits a user profile (avatar, first and last name, email, gender, birthdate, body
 * weight), with EditProfileViewModel holding all state and rules. onCreate builds the view model
 * from a FilePicker and the openedFromOtherSetting extra. It then observes the view model's
 * LiveData to push values into the views, and feeds text changes, dropdown picks and clicks back
 * to it. Avatar changes go out to MediaOptionsMenuFragment, come back through the
 * OptionsMenuClickListener callbacks, and reach the camera or gallery through
 * startActivityForResult; results return through onActivityResult. The screen closes either
 * plainly or with a "close" extra that tells the caller to end the whole flow.
 */
package be.meltemex.start2run.ui.settings.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View

import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.User
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.settings.fragment.MediaOptionsMenuFragment
import be.meltemex.start2run.ui.settings.list.GenderDropdownAdapter
import be.meltemex.start2run.ui.settings.viewmodel.EditProfileViewModel
import be.meltemex.start2run.utils.DecimalInputFilter
import be.meltemex.start2run.utils.FilePicker

import kotlinx.android.synthetic.main.activity_edit_profile.*

import java.util.Calendar

class EditProfileActivity : BaseActivity(), MediaOptionsMenuFragment.OptionsMenuClickListener {

    /**
     * Assigned first thing in onCreate; every observer, listener and callback below relies on it.
     */
    private lateinit var viewModel: EditProfileViewModel
    /**
     * Created in onCreate after the genders observer is registered. LiveData only delivers once
     * the activity is at least STARTED, so the adapter exists before onGendersChanged runs.
     */
    private lateinit var genderAdapter: GenderDropdownAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        // Defaults to false when the intent lacks the extra.
        val openedFromOtherSetting = intent.getBooleanExtra(EXTRA_OPENED_FROM_OTHER_SETTING, false)
        val picker = FilePicker(application)
        val factory = EditProfileViewModel.Factory(picker, openedFromOtherSetting)
        // ViewModelProvider keeps one instance across configuration changes, so the factory and
        // its arguments only matter the first time.
        viewModel = ViewModelProvider(this, factory).get(EditProfileViewModel::class.java)

        onViewModelReady(viewModel)

        // Observe live data
        viewModel.closeScreenLiveData.observe(this) { onCloseScreen() }
        viewModel.closeFlowLiveData.observe(this) { onCloseFlow() }
        viewModel.backButtonVisibleLiveData.observe(this) { visible -> onBackButtonVisibleChanged(visible) }
        viewModel.loadingLiveData.observe(this) { loading -> onLoadingChanged(loading) }
        viewModel.changeAvatarLiveData.observe(this) { onChangeAvatarChanged() }
        viewModel.openCameraLiveData.observe(this) { filePicker -> onOpenCameraChanged(filePicker) }
        viewModel.openPickerLiveData.observe(this) { filePicker -> onOpenPickerChanged(filePicker) }
        viewModel.avatarLiveDataWrapper.observe(this) { wrapper -> onAvatarChanged(wrapper) }
        viewModel.firstNameLiveData.observe(this) { firstName -> onFirstNameChanged(firstName) }
        viewModel.lastNameLiveData.observe(this) { lastName -> onLastNameChanged(lastName) }
        viewModel.emailLiveData.observe(this) { email -> onEmailChanged(email) }
        viewModel.gendersLiveData.observe(this) { genders -> onGendersChanged(genders) }
        viewModel.genderLiveData.observe(this) { gender -> onGenderChanged(gender) }
        viewModel.birthdateLiveData.observe(this) { birthdate -> onBirthdateChanged(birthdate) }
        viewModel.bodyWeightLiveData.observe(this) { bodyWeight -> onBodyWeightChanged(bodyWeight) }
        viewModel.openDatePickerLiveData.observe(this) { birthdate -> onOpenDatePicker(birthdate) }
        viewModel.errorLiveData.observe(this) { error -> onErrorOccurred(error) }

        // Each text change becomes a String and repeats are dropped before reaching the view
        // model. On an error the message is logged and, as with any Rx subscription, the stream
        // stops.
        val firstNameDisposable = labelEditTextFirstName.createTextChangedListener()
            .map { it.toString() }
            .distinctUntilChanged()
            .subscribe({ viewModel.onFirstNameEntered(it) }, { Log.e("Error", "Error: ${it.message}") })
        addDisposable(firstNameDisposable)

        val lastNameDisposable = labelEditTextLastName.createTextChangedListener()
            .map { it.toString() }
            .distinctUntilChanged()
            .subscribe({ viewModel.onLastNameEntered(it) }, { Log.e("Error", "Error: ${it.message}") })
        addDisposable(lastNameDisposable)

        val bodyWeightDisposable = labelEditTextBodyWeight.createTextChangedListener()
            .map { it.toString() }
            .distinctUntilChanged()
            .subscribe({ viewModel.onBodyWeightEntered(it) }, { Log.e("Error", "Error: ${it.message}") })
        addDisposable(bodyWeightDisposable)

        labelEditTextBodyWeight.addFilter(DecimalInputFilter())

        // Together with the null keyListener, this stops typing in the dropdown, so a gender can
        // only come from the adapter's selection callback.
        dropdownGender.setInputType(InputType.TYPE_NULL)
        dropdownGender.keyListener = null
        genderAdapter = GenderDropdownAdapter(this) { gender -> viewModel.onGenderSelected(gender) }
        dropdownGender.setAdapter(genderAdapter)

        // Bind onClick listeners
        buttonClose.setOnClickListener { viewModel.onCloseClicked() }
        buttonBack.setOnClickListener { viewModel.onBackClicked() }
        buttonEdit.setOnClickListener { viewModel.onChangeAvatarClicked() }
        layoutBirthDate.setOnClickListener { viewModel.onLayoutBirthdateClicked() }
        buttonSave.setOnClickListener { viewModel.onSaveClicked() }
    }

    /**
     * Only RESULT_OK results go on to the view model; a cancelled camera or gallery does nothing.
     * Codes other than the two in the companion are left to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> {
                // The camera result passes no Intent to the view model, while the picker result
                // passes data, which may be null.
                if (resultCode == Activity.RESULT_OK) viewModel.processCameraResult()
            }
            REQUEST_IMAGE_PICKER -> {
                if (resultCode == Activity.RESULT_OK) viewModel.processPickerResult(data)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Finishes without setResult, so the caller gets Android's default RESULT_CANCELED with no
     * "close" extra, which means only this screen was left.
     */
    private fun onCloseScreen() {
        finish()
    }

    private fun onCloseFlow() {
        val intent = Intent()
        intent.putExtra("close", true)
        // The "close" extra set to true is what the caller checks to close the whole flow, as
        // described on getIntent.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    private fun onBackButtonVisibleChanged(visible: Boolean) {
        buttonBack.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        if (isLoading) viewLoading.visibility = View.VISIBLE else viewLoading.visibility = View.GONE
    }

    private fun onChangeAvatarChanged() {
        // The menu reports the user's choice back through onOpenCameraClicked or
        // onOpenGalleryClicked.
        MediaOptionsMenuFragment.newInstance().show(supportFragmentManager, null)
    }

    private fun onOpenCameraChanged(filePicker: FilePicker) {
        // When createCameraIntent returns null, no activity is started.
        filePicker.createCameraIntent()?.also { cameraIntent ->
            startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    private fun onOpenPickerChanged(filePicker: FilePicker) {
        filePicker.createPickerIntent()?.also { startActivityForResult(it, REQUEST_IMAGE_PICKER) }
    }

    private fun onAvatarChanged(avatarUrlWrapper: EditProfileViewModel.AvatarUrlWrapper) {
        ImageLoader.loadImage(
            imageAvatar,
            avatarUrlWrapper.url,
            avatarUrlWrapper.backupUrl,
            placeholderRes = R.drawable.ic_user_blue,
            transformation = ImageLoader.Transformation.Circle
        )
    }

    private fun onFirstNameChanged(firstName: String) {
        // Comparing with the current text avoids resetting the field, and the cursor with it, when
        // the view model echoes back what was just typed. For example, typing "Ann" emits "Ann",
        // which comes back unchanged and is skipped.
        if (firstName != labelEditTextFirstName.text.toString()) {
            labelEditTextFirstName.setText(firstName)
        }
    }

    private fun onLastNameChanged(lastName: String) {
        if (lastName != labelEditTextLastName.text.toString()) {
            labelEditTextLastName.setText(lastName)
        }
    }

    private fun onEmailChanged(email: String) {
        // Overwritten every time, since the email field has no text listener feeding the view
        // model.
        labelEditTextEmail.setText(email)
    }

    private fun onGendersChanged(genders: List<User.Gender>) {
        genderAdapter.setData(genders)
    }

    private fun onGenderChanged(gender: User.Gender) {
        dropdownGender.setText(getString(gender.genderRes))
    }

    private fun onBirthdateChanged(birthdate: String) {
        textBirthDate.text = birthdate
    }

    /**
     * If the view model returns a different form than what is in the field, the text is replaced
     * and the cursor moved to the end so typing continues after it. A null value differs from any
     * text and clears the field.
     */
    private fun onBodyWeightChanged(bodyWeight: String?) {
        if (bodyWeight != labelEditTextBodyWeight.text.toString()) {
            labelEditTextBodyWeight.setText(bodyWeight)
            labelEditTextBodyWeight.setSelectionToEnd()
        }
    }

    /**
     * Calendar.MONTH and the dialog's month are both zero-based, so the month passes straight
     * through in both directions.
     */
    private fun onOpenDatePicker(birthdate: Calendar) {
        val datePickerDialog = DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                viewModel.onBirthdatePicked(
                    year,
                    month,
                    dayOfMonth
                )
            },
            birthdate.get(Calendar.YEAR),
            birthdate.get(Calendar.MONTH),
            birthdate.get(Calendar.DAY_OF_MONTH)
        )
        // Limits the selectable date to the current moment, so no future birthdate can be picked.
        datePickerDialog.datePicker.maxDate = Calendar.getInstance().timeInMillis
        datePickerDialog.show()
    }

    private fun onErrorOccurred(error: EditProfileViewModel.Error) {
        // Maps each view model error to its own string resource shown as a toast.
        when (error) {
            EditProfileViewModel.Error.FIRST_NAME_INVALID -> showToast(R.string.editProfile_firstName_invalid_error)
            EditProfileViewModel.Error.LAST_NAME_INVALID -> showToast(R.string.editProfile_lastName_invalid_error)
            EditProfileViewModel.Error.WEIGHT_INVALID -> showToast(R.string.editProfile_bodyWeight_invalid_error)
            EditProfileViewModel.Error.WEIGHT_TOO_HIGH -> showToast(R.string.editProfile_bodyWeight_tooHigh_error)
            EditProfileViewModel.Error.NO_MATCHING_APP_INSTALLED_ERROR -> showToast(R.string.general_noMatchingAppInstalled_error)
            EditProfileViewModel.Error.PICKED_FILE_PROCESSING_ERROR -> showToast(R.string.general_chosenImageCouldNotBeOpened_error)
            EditProfileViewModel.Error.UNABLE_TO_CREATE_CAMERA_FILE_ERROR -> showToast(R.string.general_couldNotCreateCameraFile_error)
        }
    }

    /**
     * Reached from MediaOptionsMenuFragment. The view model answers through openCameraLiveData
     * with the FilePicker to use.
     */
    override fun onOpenCameraClicked() {
        viewModel.onOpenCamera()
    }

    /**
     * Answered through openPickerLiveData, which leads to onOpenPickerChanged.
     */
    override fun onOpenGalleryClicked() {
        viewModel.onOpenPicker()
    }

    companion object {
        /**
         * Request codes tell the two kinds of result apart in onActivityResult.
         */
        private const val REQUEST_IMAGE_CAPTURE = 100
        private const val REQUEST_IMAGE_PICKER = 101
        /**
         * Key shared by getIntent, which writes it, and onCreate, which reads it.
         */
        private const val EXTRA_OPENED_FROM_OTHER_SETTING = "openedFromOtherSetting"

        /**
         * The calling Activity has to handle the result being CANCELED by checking the "close" extra.
         * True means that the whole flow needs to be closed, false means that just this Activity was exited.
         *
         * @param openedFromOtherSetting True if you are navigating from one of the other settings activities
         */
        fun getIntent(context: Context, openedFromOtherSetting: Boolean = false) =
            Intent(context, EditProfileActivity::class.java).apply {
                // Always written, so onCreate's default of false applies only to intents not built
                // here.
                putExtra(EXTRA_OPENED_FROM_OTHER_SETTING, openedFromOtherSetting)
            }
    }
}
