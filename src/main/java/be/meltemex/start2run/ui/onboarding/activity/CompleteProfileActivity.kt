/*
 * Completes the user's profile by passing every action on the screen (the mail switch, the gender
 * pick, the birthdate tap, Save and Not now) to CompleteProfileViewModel and only drawing what its
 * LiveData streams emit. The view model picks the genders offered, the birthdate text, when the
 * date picker opens and whether to go to the home tabs or to the subscription screen in welcome
 * mode. Observers are registered before genderAdapter is built, which works because LiveData
 * delivers values only once the activity is started, after onCreate returns.
 */
package be.meltemex.start2run.ui.onboarding.activity

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View

import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.R
import be.meltemex.start2run.model.User
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.home.activity.HomeTabsActivity
import be.meltemex.start2run.ui.onboarding.viewmodel.CompleteProfileViewModel
import be.meltemex.start2run.ui.settings.list.GenderDropdownAdapter

import kotlinx.android.synthetic.main.activity_complete_profile.*

import java.util.Calendar

/**
 * Shows the screen where a user can complete his profile.
 */
class CompleteProfileActivity : BaseActivity() {

    companion object {
        fun getIntent(context: Context) = Intent(context, CompleteProfileActivity::class.java)
    }

    //region === Variables ===

    private lateinit var viewModel: CompleteProfileViewModel
    private lateinit var genderAdapter: GenderDropdownAdapter

    //endregion

    //region === Lifecycle methods ===

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_complete_profile)

        viewModel = ViewModelProvider(this, CompleteProfileViewModel.Factory())
                .get(CompleteProfileViewModel::class.java)
        onViewModelReady(viewModel)
        // Setting isChecked from this stream also fires the switch listener below whenever the
        // state actually changes, so the view model can get back the value it just emitted.
        viewModel.trainingOverviewByMailLiveData.observe(this, ::onTrainingOverviewByMailChanged)
        viewModel.openDatePickerLiveData.observe(this, ::onOpenDatePicker)
        viewModel.gendersLiveData.observe(this, ::onGendersChanged)
        viewModel.genderLiveData.observe(this, ::onGenderChanged)
        viewModel.birthdateLiveData.observe(this, ::onBirthdateChanged)
        // Each emission starts the home tabs screen; this activity is not finished here.
        viewModel.showHomeLiveData.observe(this) { startActivity(HomeTabsActivity.getIntent(this)) }
        viewModel.showSubscriptionLiveData.observe(this) { onShowSubscription() }
        viewModel.subtitleVisibleLiveData.observe(this, ::onSubtitleVisibilityChanged)

        switchTrainingOverview.setOnCheckedChangeListener { _, isChecked ->
            viewModel.onTrainingOverviewByMailSwitched(isChecked)
        }

        // With no input type and no key listener the field cannot be typed into, so its text only
        // comes from a gender picked through the adapter.
        dropdownGender.inputType = InputType.TYPE_NULL
        dropdownGender.keyListener = null
        genderAdapter = GenderDropdownAdapter(this) { viewModel.onGenderSelected(it) }
        dropdownGender.setAdapter(genderAdapter)

        layoutBirthDate.setOnClickListener { viewModel.onLayoutBirthdateClicked() }
        buttonSave.setOnClickListener { viewModel.onButtonSaveClicked() }
        buttonNotNow.setOnClickListener { viewModel.onButtonNotNowClicked() }
    }

    //endregion

    //region === Private methods ===

    private fun onOpenDatePicker(birthdate: Calendar) {
        // Calendar and DatePickerDialog both count months from zero, so March is passed in as 2
        // and onBirthdatePicked also receives 2.
        val datePicker = DatePickerDialog(this,
                { _, year, month, day -> viewModel.onBirthdatePicked(year, month, day) },
                birthdate.get(Calendar.YEAR), birthdate.get(Calendar.MONTH),
                birthdate.get(Calendar.DAY_OF_MONTH))
        // Limits the picker to today or earlier, so no future birthdate can be chosen.
        datePicker.datePicker.maxDate = Calendar.getInstance().timeInMillis
        datePicker.show()
    }

    private fun onTrainingOverviewByMailChanged(enabled: Boolean) {
        switchTrainingOverview.isChecked = enabled
    }

    private fun onGendersChanged(genders: List<User.Gender>) {
        genderAdapter.setData(genders)
    }

    private fun onGenderChanged(gender: User.Gender) {
        // Shows the localized label from the gender's string resource rather than the enum name.
        dropdownGender.setText(getString(gender.genderRes))
    }

    private fun onBirthdateChanged(birthdate: String) {
        textBirthDate.text = birthdate
    }

    private fun onShowSubscription() {
        // The subscription screen opens in welcome mode.
        startActivity(SubscriptionActivity.getIntent(this, welcomeMode = true))
    }

    private fun onSubtitleVisibilityChanged(isVisible: Boolean) {
        textViewSubtitle.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    //endregion
}
