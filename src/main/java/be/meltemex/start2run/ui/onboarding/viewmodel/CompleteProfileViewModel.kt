package be.meltemex.start2run.ui.onboarding.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.BuildConfig
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.User
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.SingleLiveEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Calendar

class CompleteProfileViewModel : BaseViewModel() {
    private var user: User? = null

    private var gender: User.Gender? = null
    private var birthdate: Long? = null
    private var trainingOverviewByMail: Boolean = false

    private val genderMutableLiveData = MutableLiveData<User.Gender>()
    private val birthdateMutableLiveData = MutableLiveData<String>()
    private val openDatePickerMutableLiveData = SingleLiveEvent<Calendar>()
    private val gendersMutableLiveData = MutableLiveData<List<User.Gender>>()
    private val trainingOverviewByMailMutableLiveData = MutableLiveData<Boolean>()
    private val showHomeMutableLiveData = SingleLiveEvent<Unit>()
    private val showSubscriptionMutableLiveData = SingleLiveEvent<Unit>()
    /**
     * Fixed per build and never changed afterwards.
     */
    private val subtitleVisibleMutableLiveData = MutableLiveData(BuildConfig.DISPLAY_APP_SUBTITLE)

    val genderLiveData: LiveData<User.Gender>
        get() = genderMutableLiveData
    val birthdateLiveData: LiveData<String>
        get() = birthdateMutableLiveData
    val openDatePickerLiveData: LiveData<Calendar>
        get() = openDatePickerMutableLiveData
    val gendersLiveData: LiveData<List<User.Gender>>
        get() = gendersMutableLiveData
    val trainingOverviewByMailLiveData: LiveData<Boolean>
        get() = trainingOverviewByMailMutableLiveData
    val showHomeLiveData: LiveData<Unit>
        get() = showHomeMutableLiveData
    val showSubscriptionLiveData: LiveData<Unit>
        get() = showSubscriptionMutableLiveData
    val subtitleVisibleLiveData: LiveData<Boolean>
        get() = subtitleVisibleMutableLiveData

    init {
        // Offers every Gender constant, in declaration order.
        gendersMutableLiveData.value = User.Gender.values().asList()
        // Loading starts as soon as the view model is built, so stored values fill the form.
        getUser()
    }

    fun onButtonSaveClicked() {
        updateUser()
    }

    fun onButtonNotNowClicked() {
        skipCompleteProfile()
    }

    fun onGenderSelected(gender: User.Gender) {
        setGender(gender)
    }

    fun onLayoutBirthdateClicked() {
        // With no birthdate (null or 0), the picker opens on today; otherwise it opens on the
        // stored date.
        openDatePickerMutableLiveData.value = (if (birthdate != 0L)
            Calendar.getInstance().apply { birthdate?.let { timeInMillis = it } }
        else
            Calendar.getInstance())
    }

    /**
     * monthOfYear is used as Calendar.MONTH, so it is zero-based (0 = January). The time of day is
     * left at the current time.
     */
    fun onBirthdatePicked(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, monthOfYear)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        setBirthDate(calendar.timeInMillis)
    }

    fun onTrainingOverviewByMailSwitched(enabled: Boolean) {
        setTrainingOverviewByMailEnabled(enabled)
    }

    private fun setGender(gender: User.Gender) {
        this.gender = gender
        genderMutableLiveData.value = gender
    }

    private fun setBirthDate(birthDate: Long) {
        birthdate = birthDate
        // A birthdate of 0 shows as an empty string rather than a formatted date.
        birthdateMutableLiveData.value = if (birthDate != 0L) DateTimeUtil.formatDate(birthDate) else ""
    }

    private fun setTrainingOverviewByMailEnabled(enabled: Boolean) {
        trainingOverviewByMail = enabled
        trainingOverviewByMailMutableLiveData.value = enabled
    }

    private fun getUser() {
        loadingMutableLiveData.value = true
        val disposable = DataManager.getUser()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loadingMutableLiveData.value = false
                user = it
                // Gender and birthdate are only overwritten when the user has them, so earlier
                // choices stay. The newsletter flag is always taken from the user.
                it.gender?.let { gender -> setGender(gender) }
                it.birthdate?.let { birthdateString -> setBirthDate(DateTimeUtil.parseApiDateWithoutTime(birthdateString)) }
                setTrainingOverviewByMailEnabled(it.receiveNewsletter)
            },{
                loadingMutableLiveData.value = false
                checkError(it)
            })

        addDisposable(disposable)
    }

    private fun updateUser() {
        loadingMutableLiveData.value = true
        // Gender and birthdate are sent as null when nothing was chosen or loaded.
        val disposable = DataManager.setProfileCompleted(gender, birthdate, trainingOverviewByMail)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // On success the loading flag stays true while the screen moves on.
                showHomeMutableLiveData.call()
                // Users without any subscription are offered one as well
                if (user?.subscriptions?.isEmpty() == true) {
                    showSubscriptionMutableLiveData.call()
                }
            },{
                loadingMutableLiveData.value = false
                checkError(it)
            })

        addDisposable(disposable)
    }

    private fun skipCompleteProfile() {
        loadingMutableLiveData.value = true
        val disposable = DataManager.skipCompleteProfile()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                showHomeMutableLiveData.call()
                if (user?.subscriptions?.isEmpty() == true) {
                    showSubscriptionMutableLiveData.call()
                }
            },{
                loadingMutableLiveData.value = false
                checkError(it)
            })

        addDisposable(disposable)
    }

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Returns a new CompleteProfileViewModel whatever modelClass asks for.
            return CompleteProfileViewModel() as T
        }
    }
}
