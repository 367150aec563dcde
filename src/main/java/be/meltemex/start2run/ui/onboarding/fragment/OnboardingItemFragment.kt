/*
 * Shows one onboarding page: the item passed in the fragment arguments, plus subscription prices
 * and trial text from the billing-backed view model. onCreate builds the view model through its
 * factory, and onViewCreated observes its two LiveData streams. Each handler updates its own views
 * and stores the latest value in a field, then calls updateText. updateText merges both values, so
 * the title and description are right whichever stream emits first. A known trial replaces the
 * item's own title and description.
 */
package be.meltemex.start2run.ui.onboarding.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.OnboardingItem
import be.meltemex.start2run.ui.base.BaseFragment
import be.meltemex.start2run.ui.onboarding.viewmodel.OnboardingItemViewModel
import be.meltemex.start2run.utils.BillingHelper

class OnboardingItemFragment : BaseFragment() {

    /**
     * Assigned only when onCreate finds both an application context and the serialized item
     * argument. The fragment must therefore be created through newInstance before its view is
     * built.
     */
    private lateinit var viewModel: OnboardingItemViewModel

    /**
     * The latest value from each stream, null until its first emission; updateText reads both
     * fields.
     */
    private var item: OnboardingItem? = null
    private var subscriptionInfo: OnboardingItemViewModel.SubscriptionInfoWrapper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the application context, so the helper is not tied to the hosting activity.
        val billingHelper = BillingHelper(context?.applicationContext ?: return)
        val onboardingItem = arguments?.getSerializable(
            EXTRA_ONBOARDING_ITEM
        ) as? OnboardingItem ?: return
        val viewModelFactory = OnboardingItemViewModel.Factory(
            billingHelper, onboardingItem
        )
        // Scoped to this fragment: the factory runs only on first creation, and after a
        // configuration change the existing view model is returned and the new factory is not
        // used.
        viewModel = ViewModelProvider(
            this, viewModelFactory
        )[OnboardingItemViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_onboarding_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onViewModelReady(viewModel)
        // Observers are bound to the view lifecycle, so handlers run only while requireView() has
        // a view, and they are registered again whenever the view is recreated.
        viewModel.onboardingItemLiveData.observe(viewLifecycleOwner) { onboardingItem ->
            onOnboardingItemChanged(item = onboardingItem)
        }
        viewModel.subscriptionInfoLiveData.observe(viewLifecycleOwner) { subscriptionInfo ->
            onSubscriptionInfoChanged(subscriptionInfo = subscriptionInfo)
        }
    }

    private fun onOnboardingItemChanged(item: OnboardingItem) {
        val iconView = requireView().findViewById<ImageView>(R.id.imageViewIcon)
        iconView.setImageResource(item.iconRes)

        val imageView = requireView().findViewById<ImageView>(R.id.imageViewImage)
        ImageLoader.loadImage(
            view = imageView,
            url = null,
            drawableRes = item.imageRes,
            transformation = ImageLoader.Transformation.Header
        )
        // Stored before updateText so the fallback branch can read the item's text resources.
        this.item = item

        updateText()
    }

    private fun onSubscriptionInfoChanged(subscriptionInfo: OnboardingItemViewModel.SubscriptionInfoWrapper?) {
        val layoutPrices = requireView().findViewById<View>(R.id.layoutPrices)
        // A null wrapper hides the whole price block; a null price alone only clears its own text
        // view.
        layoutPrices.visibility = if (subscriptionInfo == null) View.GONE else View.VISIBLE

        val textViewPriceMonth = requireView().findViewById<TextView>(R.id.textViewPriceMonth)
        textViewPriceMonth.text = subscriptionInfo?.monthlyPrice?.let { monthlyPrice ->
            getString(R.string.onboarding_subscriptions_monthlyPrice, monthlyPrice)
        }
        val textViewPriceYear = requireView().findViewById<TextView>(R.id.textViewPriceYear)
        textViewPriceYear.text = subscriptionInfo?.yearlyPrice?.let { yearlyPrice ->
            getString(R.string.onboarding_subscriptions_yearlyPrice, yearlyPrice)
        }

        // Stored before updateText, so a trial value switches the title and description to the
        // trial strings.
        this.subscriptionInfo = subscriptionInfo

        updateText()
    }

    /**
     * With trial set, both texts come from the trial strings whatever the item is. With no trial
     * they fall back to the item's resources, and if the item has not arrived yet both texts are
     * set to null.
     */
    private fun updateText() {
        val trial = subscriptionInfo?.trial
        if (trial != null) {
            val textViewTitle = requireView().findViewById<TextView>(R.id.textViewTitle)
            textViewTitle.text =
                getString(R.string.onboarding_subscriptions_with_trial_title, trial)
            val textViewDescription = requireView().findViewById<TextView>(R.id.textViewDescription)
            textViewDescription.text =
                getString(R.string.onboarding_subscriptions_with_trial_description, trial)
        } else {
            val textViewTitle = requireView().findViewById<TextView>(R.id.textViewTitle)
            textViewTitle.text = item?.let { getString(it.titleRes) }
            val textViewDescription = requireView().findViewById<TextView>(R.id.textViewDescription)
            textViewDescription.text = item?.let { getString(it.descriptionRes) }
        }
    }

    companion object {

        private const val EXTRA_ONBOARDING_ITEM = "onboardingItem"

        /**
         * Stores the item as a Serializable under EXTRA_ONBOARDING_ITEM, the key onCreate reads
         * back.
         */
        fun newInstance(item: OnboardingItem): OnboardingItemFragment {
            val args = Bundle().apply {
                putSerializable(EXTRA_ONBOARDING_ITEM, item)
            }
            return OnboardingItemFragment().apply {
                arguments = args
            }
        }
    }
}
