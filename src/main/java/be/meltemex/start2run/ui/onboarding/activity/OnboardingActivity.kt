/*
 * Hosts a swipeable onboarding pager whose content and selected page come from OnboardingViewModel
 * through LiveData. Items become one fragment each in the pager adapter, and a circle indicator
 * tracks the pages. Page swipes go back to the view model as item selections, and emitted items
 * move the pager. Both the items list and the current item can arrive in either order, so each
 * update re-applies the selection. Close and continue clicks are forwarded to the view model,
 * which answers with navigation events.
 */
package be.meltemex.start2run.ui.onboarding.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import be.meltemex.start2run.R
import be.meltemex.start2run.model.OnboardingItem
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.base.list.FragmentPagerAdapter
import be.meltemex.start2run.ui.home.activity.HomeTabsActivity
import be.meltemex.start2run.ui.onboarding.fragment.OnboardingItemFragment
import be.meltemex.start2run.ui.onboarding.viewmodel.OnboardingViewModel
import be.meltemex.start2run.ui.onboarding.viewmodel.OnboardingViewModel.Navigation
import me.relex.circleindicator.CircleIndicator3

/**
 * Activity that displays the onboarding.
 *
 * It uses the [OnboardingViewModel]
 */
class OnboardingActivity : BaseActivity() {
    private lateinit var viewModel: OnboardingViewModel

    private lateinit var pagerAdapter: FragmentPagerAdapter
    /**
     * Mirrors the pager's page order, so a page position maps to an item and an item maps back to
     * its index.
     */
    private var items: List<OnboardingItem> = emptyList()
    /**
     * Stays null until the view model emits an item. Until then, updateSelectedItem leaves the
     * pager alone.
     */
    private var currentItem: OnboardingItem? = null

    // region [ Overrides ]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        viewModel = ViewModelProvider(this, OnboardingViewModel.Factory()).get(OnboardingViewModel::class.java)
        onViewModelReady(viewModel)
        // These observers fire only once the activity is started, which is after onCreate. By then
        // pagerAdapter below has been assigned.
        viewModel.continueVisibleLiveData.observe(this) { onContinueVisibleChanged(it) }
        viewModel.onboardingItemsLiveData.observe(this) { onOnboardingItemsChanged(it) }
        viewModel.onboardingItemLiveData.observe(this) { onOnboardingItemChanged(it) }
        viewModel.navigationLiveData.observe(this) { onNavigationRequested(it) }

        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener {
            viewModel.onCloseClicked()
        }
        findViewById<Button>(R.id.buttonContinue).setOnClickListener {
            viewModel.onContinueClicked()
        }

        pagerAdapter = FragmentPagerAdapter(this)
        val viewPager = findViewById<ViewPager2>(R.id.viewPagerItems)
        viewPager.adapter = pagerAdapter

        findViewById<CircleIndicator3>(R.id.circleIndicatorItems)
            .setViewPager(findViewById(R.id.viewPagerItems))
        // Lets the indicator redraw its dots whenever setFragments changes the page count.
        pagerAdapter.registerAdapterDataObserver(
            findViewById<CircleIndicator3>(R.id.circleIndicatorItems).adapterDataObserver
        )

        findViewById<ViewPager2>(R.id.viewPagerItems)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // getOrNull ignores positions with no matching item, such as a page change
                    // before any items have arrived.
                    items.getOrNull(position)?.let { viewModel.onOnboardingItemSelected(it) }
                }
            })
    }

    // endregion

    private fun onContinueVisibleChanged(isVisible: Boolean) {
        findViewById<Button>(R.id.buttonContinue).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun onOnboardingItemsChanged(items: List<OnboardingItem>) {
        val viewPager = findViewById<ViewPager2>(R.id.viewPagerItems)
        // Keeps every page alive. With 4 items the limit is 3. With 1 or 0 items the expression
        // gives no positive value, so the default is used.
        viewPager.offscreenPageLimit = if (items.size - 1 > 0) items.size - 1 else ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT

        this.items = items
        val fragments = items.map { OnboardingItemFragment.newInstance(it) }
        pagerAdapter.setFragments(fragments)
        // The current item may have been emitted before this list, so the selection is applied
        // again now that indices exist.
        updateSelectedItem()
    }

    private fun onOnboardingItemChanged(item: OnboardingItem) {
        currentItem = item
        updateSelectedItem()
    }

    private fun onNavigationRequested(navigation: Navigation) {
        when (navigation) {
            is Navigation.Login -> {
                startActivity(LoginActivity.getIntent(this))
            }
            is Navigation.Home -> {
                startActivity(HomeTabsActivity.getIntent(this))
                // Finishing here means back does not return to onboarding. The login branch keeps
                // this activity underneath.
                finish()
            }
        }
    }

    private fun updateSelectedItem() {
        currentItem?.let { currentItem ->
            val itemIndex = items.indexOf(currentItem)
            val viewPager = findViewById<ViewPager2>(R.id.viewPagerItems)
            // Skips the jump when the pager already shows the item, for example after a swipe
            // reported through onPageSelected. Passing false disables the scroll animation.
            if (itemIndex != viewPager.currentItem) {
                viewPager.setCurrentItem(itemIndex, false)
            }
        }
    }

    companion object {
        fun getIntent(context: Context, finishOthers: Boolean = false): Intent {
            return Intent(context, OnboardingActivity::class.java).apply {
                if (finishOthers) {
                    // CLEAR_TASK takes effect only together with NEW_TASK. It removes the task's
                    // existing activities so onboarding becomes the root.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
            }
        }
    }
}
