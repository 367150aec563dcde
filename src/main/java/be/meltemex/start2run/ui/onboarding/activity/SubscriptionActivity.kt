/*
 * Shows the subscription screen. The activity builds a SubscriptionViewModel from the launch
 * extras and a BillingHelper, observes its LiveData streams to update views, and forwards each
 * button and bundle-card action back to the view model. Control runs in a loop: user actions go to
 * the view model, which answers by emitting values that the private observer methods turn into
 * visibility changes, toasts, dialogs, list data or an outside browser intent. The view model must
 * be set in onCreate before any click or back press, because those handlers read the lateinit
 * field.
 */
package be.meltemex.start2run.ui.onboarding.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager
import androidx.viewpager2.widget.ViewPager2

import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.addPageMargins
import be.meltemex.start2run.extensions.makeChildrenEqual
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.onboarding.list.SubscriptionBundleAdapter
import be.meltemex.start2run.ui.onboarding.model.SubscriptionBundleListItem
import be.meltemex.start2run.ui.onboarding.viewmodel.SubscriptionViewModel
import be.meltemex.start2run.utils.BillingHelper
import be.meltemex.start2run.views.CoachBackgroundView
import be.meltemex.start2run.views.Dialog
import be.nextapps.core.ui.list.ListItem

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.card.MaterialCardView

import me.relex.circleindicator.CircleIndicator3

/**
 * Implements BundleClickListener so the pager adapter can report card actions to this activity;
 * each override passes its bundle or list item unchanged to the matching view model method.
 */
class SubscriptionActivity : BaseActivity(), SubscriptionBundleAdapter.BundleClickListener {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SubscriptionViewModel
    /**
     * Assigned in onCreate after the observers are registered; LiveData only delivers values once
     * the activity is started, so onListDataChanged finds it set.
     */
    private lateinit var adapter: SubscriptionBundleAdapter

    companion object {
        private const val EXTRA_MANAGE_MODE = "manageMode"
        private const val EXTRA_WELCOME_MODE = "welcomeMode"

        /**
         * Both flags default to false, and onCreate also reads a missing extra as false, so a
         * plain intent opens the screen in neither mode.
         */
        fun getIntent(context: Context, manageMode: Boolean = false, welcomeMode: Boolean = false): Intent {
            val intent = Intent(context, SubscriptionActivity::class.java)
            intent.putExtra(EXTRA_MANAGE_MODE, manageMode)
            intent.putExtra(EXTRA_WELCOME_MODE, welcomeMode)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // Initialize ViewModel
        val billingHelper = BillingHelper(this)
        val isManageMode = intent.getBooleanExtra(EXTRA_MANAGE_MODE, false)
        val isWelcomeMode = intent.getBooleanExtra(EXTRA_WELCOME_MODE, false)
        // The factory runs only when the provider holds no view model for this activity yet; after
        // a configuration change the existing instance keeps its original helper and flags.
        val factory = SubscriptionViewModel.Factory(billingHelper, isManageMode, isWelcomeMode)
        viewModel = ViewModelProvider(this, factory)[SubscriptionViewModel::class.java]
        onViewModelReady(viewModel)
        // Each observer below maps one view model stream to one private render method, so new UI
        // state is added as a stream plus a handler.
        viewModel.closeScreenLiveData.observe(this) { onCloseScreen() }
        viewModel.loadingLiveData.observe(this) { onLoadingChanged(it) }
        viewModel.itemPurchasedLiveData.observe(this) { onItemPurchased() }
        viewModel.itemRestoredLiveData.observe(this) { onItemRestored() }
        viewModel.errorLiveData.observe(this) { onError(it) }
        viewModel.subscriptionOptionsVisibleLiveData.observe(this) { onSubscriptionOptionsVisibleChanged(it) }
        viewModel.showWebViewLiveData.observe(this) { onShowWebView(it) }
        viewModel.headerImageUrlLiveData.observe(this) { onHeaderImageUrlChanged(it) }
        viewModel.listDataLiveData.observe(this) { onListDataChanged(it) }
        viewModel.errorVisibleLiveData.observe(this) { onErrorVisibleChanged(it) }
        viewModel.backButtonVisibleLiveData.observe(this) { onBackButtonVisibleChanged(it) }

        // Setup Views
        findViewById<FlexboxLayout>(R.id.layoutLinks).makeChildrenEqual()

        // Setup ViewPager2
        adapter = SubscriptionBundleAdapter(this)
        findViewById<ViewPager2>(R.id.viewPagerSubscriptionBundles).adapter = adapter
        findViewById<ViewPager2>(R.id.viewPagerSubscriptionBundles).addPageMargins(
            R.dimen.spacing_xxxsmall,
            R.dimen.spacing_regular
        )
        // Binds the dot indicator to the pager so the selected dot follows the current page.
        findViewById<CircleIndicator3>(R.id.circleIndicatorSubscriptionBundles).setViewPager(
            findViewById<ViewPager2>(R.id.viewPagerSubscriptionBundles))
        // Registers the indicator as a data observer so its dot count follows later changes to the
        // adapter data.
        adapter.registerAdapterDataObserver(findViewById<CircleIndicator3>(R.id.circleIndicatorSubscriptionBundles).adapterDataObserver)

        // Setup button listeners
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { viewModel.onBackClicked() }
        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { viewModel.onCloseClicked() }
        findViewById<Button>(R.id.buttonNext).setOnClickListener { viewModel.onNextClicked() }
        findViewById<Button>(R.id.buttonTerms).setOnClickListener { viewModel.onTermsClicked() }
        findViewById<Button>(R.id.buttonPrivacy).setOnClickListener { viewModel.onPrivacyClicked() }
    }

    /**
     * super is not called, so back never finishes the activity directly; the view model decides,
     * and a close it emits reaches finish through closeScreenLiveData.
     */
    override fun onBackPressed() {
        viewModel.onBackClicked()
    }

    override fun onPurchaseMonthClicked(bundle: be.meltemex.start2run.model.Bundle) {
        viewModel.onPurchaseSubscriptionMonthClicked(bundle)
    }

    override fun onPurchaseYearClicked(bundle: be.meltemex.start2run.model.Bundle) {
        viewModel.onPurchaseSubscriptionYearClicked(bundle)
    }

    override fun onRestoreClicked(bundle: be.meltemex.start2run.model.Bundle) {
        viewModel.onRestorePurchaseClicked(bundle)
    }

    override fun onChangeToYearlyClicked(subscriptionBundleListItem: SubscriptionBundleListItem) {
        viewModel.onChangeToYearlyClicked(subscriptionBundleListItem)
    }

    override fun onChangeToMonthlyClicked(subscriptionBundleListItem: SubscriptionBundleListItem) {
        viewModel.onChangeToMonthlyClicked(subscriptionBundleListItem)
    }

    override fun onCancelSubscriptionClicked(subscriptionBundleListItem: SubscriptionBundleListItem) {
        viewModel.onCancelSubscriptionClicked(subscriptionBundleListItem)
    }

    override fun onManageSubscriptionClicked(subscriptionBundleListItem: SubscriptionBundleListItem) {
        viewModel.onManageSubscriptionClicked(subscriptionBundleListItem)
    }

    override fun onYearSubscriptionSelected(bundle: be.meltemex.start2run.model.Bundle) {
        viewModel.onYearSubscriptionSelected(bundle)
    }

    override fun onMonthSubscriptionSelected(bundle: be.meltemex.start2run.model.Bundle) {
        viewModel.onMonthSubscriptionSelected(bundle)
    }

    /**
     * Reached only through closeScreenLiveData, which the view model emits after close, back or
     * flow completion.
     */
    private fun onCloseScreen() {
        finish()
    }

    private fun onLoadingChanged(isLoading: Boolean) {
        findViewById<View>(R.id.viewLoading).isVisible = isLoading
    }

    private fun onItemPurchased() {
        showToast(R.string.subscribe_purchase_success)
    }

    private fun onItemRestored() {
        showToast(R.string.subscribe_restore_success)
    }

    /**
     * Each error value maps to one message; SUBSCRIPTION_LINKING_FAILED is the only case whose
     * buttons report a choice back to the view model, and NO_SUBSCRIPTIONS_TO_RESTORE shows a
     * toast rather than a dialog.
     */
    private fun onError(error: SubscriptionViewModel.Error) {
        when (error) {
            SubscriptionViewModel.Error.SUBSCRIPTION_NOT_SUPPORTED -> {
                Dialog(this)
                    .setMessage(R.string.subscribe_subscription_not_supported_message)
                    .setPositiveButton(R.string.general_button_ok)
                    .show()
            }

            SubscriptionViewModel.Error.ALREADY_SUBSCRIBED -> {
                Dialog(this)
                    .setMessage(R.string.subscribe_alreadySubscribed_error)
                    .setPositiveButton(R.string.general_button_ok)
                    .show()
            }

            SubscriptionViewModel.Error.SUBSCRIPTION_LINKING_FAILED -> {
                Dialog(this)
                    .setMessage(R.string.subscription_linkingFailed_error)
                    .setPositiveButton(R.string.general_button_retry) { viewModel.onRetryLinkingClicked() }
                    .setNegativeButton(R.string.general_button_cancel) { viewModel.onCancelLinkingClicked() }
                    .show()
            }

            SubscriptionViewModel.Error.RESTORE_FAILED -> {
                Dialog(this)
                    .setMessage(R.string.subscription_linkingFailed_error)
                    .setPositiveButton(R.string.general_button_ok)
                    .show()
            }

            SubscriptionViewModel.Error.NO_SUBSCRIPTIONS_TO_RESTORE -> {
                showToast(R.string.subscription_noSubscriptionsToRestore_error)
            }
        }
    }

    /**
     * The flag is inverted between views: true shows the pager and indicator and hides the info
     * group, false does the reverse. Cloning the root's current constraints keeps every other
     * view's layout as it is.
     */
    private fun onSubscriptionOptionsVisibleChanged(isVisible: Boolean) {
        val constraints = ConstraintSet()
        constraints.clone(findViewById<ConstraintLayout>(R.id.layoutRoot))
        constraints.setVisibility(findViewById<Group>(R.id.groupSubscriptionInfo).id, if (isVisible) View.GONE else View.VISIBLE)
        constraints.setVisibility(findViewById<ViewPager2>(R.id.viewPagerSubscriptionBundles).id, if (isVisible) View.VISIBLE else View.GONE)
        constraints.setVisibility(
            findViewById<CircleIndicator3>(R.id.circleIndicatorSubscriptionBundles).id,
            if (isVisible) View.VISIBLE else View.GONE
        )
        // Must run before applyTo so the layout change is captured and animated; calling it
        // afterwards would make the views jump without a transition.
        TransitionManager.beginDelayedTransition(findViewById(R.id.layoutRoot))
        constraints.applyTo(findViewById(R.id.layoutRoot))
    }

    /**
     * The url is opened by whatever app handles ACTION_VIEW for it; if none is installed the
     * exception is caught and the tap has no visible effect.
     */
    private fun onShowWebView(url: String) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
        } catch (e: ActivityNotFoundException) {
            // No app available to open the URL; ignore.
        }
    }

    /**
     * The coach background drawable is shown as a placeholder until the header image from assetUrl
     * has loaded.
     */
    private fun onHeaderImageUrlChanged(assetUrl: String) {
        ImageLoader.loadImage(
            findViewById(R.id.imageHeader),
            assetUrl,
            transformation = ImageLoader.Transformation.Header,
            placeholderDrawable = CoachBackgroundView.CoachBackgroundDrawable(this)
        )
    }

    private fun onListDataChanged(listData: List<SubscriptionBundleListItem>) {
        // Wraps every item with the single TYPE_BUNDLE view type and replaces the adapter's data;
        // the indicator observer registered in onCreate then updates the dot count.
        adapter.setData(listData.map { ListItem(SubscriptionBundleAdapter.TYPE_BUNDLE, it) })
    }

    private fun onErrorVisibleChanged(visible: Boolean) {
        // Shows or hides the whole error card; the message inside it is set by the layout, not
        // here.
        findViewById<MaterialCardView>(R.id.cardViewError).isVisible = visible
    }

    private fun onBackButtonVisibleChanged(visible: Boolean) {
        // The view model decides when back navigation is offered; hiding the button does not stop
        // onBackPressed from reaching the view model.
        findViewById<ImageButton>(R.id.buttonBack).isVisible = visible
    }
}
