/*
 * Tab host in which the view model decides which tab is shown. Taps on the tab buttons go to
 * HomeTabsViewModel, which emits on one of three LiveData, and the matching observer calls showTab
 * with that tab's tag. showTab hides every other tab fragment, adds or shows the chosen one in a
 * single transaction, and marks the matching button as selected. The activity also shows the
 * promotions badge, an alert about unsaved run sessions and an award overlay from the view model's
 * LiveData. On every resume it tells the view model that the screen became visible.
 */
package be.meltemex.start2run.ui.home.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.model.Award
import be.meltemex.start2run.model.AwardWrapper
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.home.fragment.HomeFragment
import be.meltemex.start2run.ui.home.fragment.MemberBenefitsFragment
import be.meltemex.start2run.ui.home.fragment.ProfileFragment
import be.meltemex.start2run.ui.home.viewmodel.HomeTabsViewModel
import be.meltemex.start2run.utils.RefreshAudioFilesHelper
import be.meltemex.start2run.utils.SyncHelper
import be.meltemex.start2run.views.Dialog
import kotlinx.android.synthetic.main.activity_home_tabs.*

/**
 * Hosts the home, member benefits and profile tabs. Each tab's fragment is added the first time
 * it is shown and then only hidden and shown again, so its view model is kept.
 */
class HomeTabsActivity : BaseActivity(), ProfileFragment.ProfileFragmentListener {

    // Fragment tags, also used to find tab fragments that already exist; TAG_CHALLENGES holds the
    // member benefits fragment, not a challenges screen.
    companion object {
        private const val TAG_HOME = "home"
        private const val TAG_CHALLENGES = "challenges"
        private const val TAG_PROFILE = "profile"

        fun getIntent(context: Context) = Intent(context, HomeTabsActivity::class.java)
    }

    private lateinit var viewModel: HomeTabsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home_tabs)

        val factory = HomeTabsViewModel.Factory(RefreshAudioFilesHelper.getInstance(), SyncHelper(applicationContext))
        viewModel = ViewModelProvider(this, factory).get(HomeTabsViewModel::class.java)
        onViewModelReady(viewModel)

        // The emitted values are ignored; only the emission itself picks the tab.
        viewModel.showHomeLiveData.observe(this, Observer { showTab(TAG_HOME) })
        viewModel.showChallengesLiveData.observe(this, Observer { showTab(TAG_CHALLENGES) })
        viewModel.showProfileLiveData.observe(this, Observer { showTab(TAG_PROFILE) })
        viewModel.showPromotionsBadgeLiveData.observe(this, Observer { onPromotionsBadgeChanged(it) })
        viewModel.showUnsavedRunSessionsAlertLiveData.observe(this, Observer { onShowUnsavedRunSessionsAlert() })
        viewModel.awardLiveData.observe(this, Observer { onAwardChanged(it) })

        buttonTabHome.setOnClickListener { viewModel.onHomeTabClicked() }
        buttonTabChallenges.setOnClickListener { viewModel.onChallengesTabClicked() }
        buttonTabProfile.setOnClickListener { viewModel.onProfileTabClicked() }
        awardView.onCloseClickedListener = { viewModel.onCloseAwardClicked() }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, not only after onCreate, so it also runs when the user returns
        // from another screen.
        viewModel.onScreenBecameVisible()
    }

    // Overrides ProfileFragment.ProfileFragmentListener

    override fun onAwardClicked(award: Award) {
        // Award taps in the profile fragment reach the activity through ProfileFragmentListener
        // and are passed on to the view model.
        viewModel.onAwardClicked(award)
    }

    // Private methods

    private fun showTab(tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        // Hides every other tab that exists. Tabs that were never shown have no fragment yet and
        // are dropped by mapNotNull.
        listOf(TAG_HOME, TAG_CHALLENGES, TAG_PROFILE).filter { it != tag }
            .mapNotNull { supportFragmentManager.findFragmentByTag(it) }
            .forEach { transaction.hide(it) }
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        // On the first visit a new fragment is added under its tag; on later visits the existing
        // one is only shown again, so its state is kept.
        if (fragment == null) {
            transaction.add(R.id.layoutFragmentContainer, createFragment(tag), tag)
        } else {
            transaction.show(fragment)
        }
        // commit is asynchronous, so the fragment changes apply after this method returns, while
        // the button states below are set at once.
        transaction.commit()

        // Exactly one button ends up selected; for example, tag "profile" selects only
        // buttonTabProfile.
        buttonTabHome.isSelected = tag == TAG_HOME
        buttonTabChallenges.isSelected = tag == TAG_CHALLENGES
        buttonTabProfile.isSelected = tag == TAG_PROFILE
    }

    private fun createFragment(tag: String): Fragment {
        // Any tag other than the two listed falls back to the home fragment.
        return when (tag) {
            TAG_CHALLENGES -> MemberBenefitsFragment.newInstance()
            TAG_PROFILE -> ProfileFragment.newInstance()
            else -> HomeFragment.newInstance()
        }
    }

    private fun onPromotionsBadgeChanged(showBadge: Boolean) {
        // GONE rather than INVISIBLE, so the hidden badge takes no space.
        viewPromotionsBadge.visibility = if (showBadge) View.VISIBLE else View.GONE
    }

    private fun onShowUnsavedRunSessionsAlert() {
        Dialog(this)
            .setMessage(R.string.home_unsavedRunSessions_message)
            .setPositiveButton(R.string.general_button_ok)
            .show()
    }

    private fun onAwardChanged(awardWrapper: AwardWrapper?) {
        // A null wrapper hides the overlay without changing its contents; a non-null wrapper fills
        // the overlay before it is made visible.
        if (awardWrapper != null) {
            awardView.setAward(awardWrapper.earnedAward, awardWrapper.award, awardWrapper.runSession)
        }
        awardView.visibility = if (awardWrapper != null) View.VISIBLE else View.GONE
    }
}
