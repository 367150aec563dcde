/*
 * Shows one member-benefit promotion, chosen by an id in the launching intent, as a list of typed
 * rows in a RecyclerView. onCreate sets up the adapter, creates the view model through a factory
 * that gets the id and the system clipboard, then observes its LiveData streams, with each
 * emission handled by one private method here. Button clicks and adapter callbacks are passed to
 * the view model, and the activity calls finish() only when closeScreenLiveData emits. Each
 * promotion emission rebuilds the whole row list.
 */
package be.meltemex.start2run.ui.memberbenefit.activity

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.memberbenefit.list.PromotionAdapter
import be.meltemex.start2run.ui.memberbenefit.model.PromotionDataWrapper
import be.meltemex.start2run.ui.memberbenefit.model.PromotionInstructionListItem
import be.meltemex.start2run.ui.memberbenefit.viewmodel.MemberBenefitDetailViewModel
import be.meltemex.start2run.utils.LanguageUtil
import be.meltemex.start2run.utils.ListDecorationHelper
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.views.Dialog
import be.nextapps.core.ui.list.ListItem
import kotlinx.android.synthetic.main.activity_member_benefit_detail.*

class MemberBenefitDetailActivity : BaseActivity(), PromotionAdapter.PromotionAdapterListener {

  private lateinit var viewModel: MemberBenefitDetailViewModel

  private lateinit var adapter: PromotionAdapter

  companion object {
    /**
     * Both getIntent and onCreate use this key, so the id written by the one is the id read by the
     * other.
     */
    private const val EXTRA_PROMOTION_ID = "PROMOTION_ID"

    fun getIntent(
        context: Context,
        promotionId: Int
    ): Intent {
      return Intent(context, MemberBenefitDetailActivity::class.java)
          .apply {
            putExtra(EXTRA_PROMOTION_ID, promotionId)
          }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_member_benefit_detail)

    // The id is -1 when the extra is missing, and that value goes to the factory unchanged.
    val promotionId: Int = intent.getIntExtra(EXTRA_PROMOTION_ID, -1)

    adapter = PromotionAdapter(this)
    recyclerViewPromotion.adapter = adapter
    recyclerViewPromotion.addItemDecoration(ListDecorationHelper.createMemberBenefitDecoration(this))

    val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val factory = MemberBenefitDetailViewModel.Factory(promotionId, clipboard)
    // ViewModelProvider keeps the view model across configuration changes, so the factory only
    // creates it when none exists yet.
    viewModel = ViewModelProvider(this, factory).get(MemberBenefitDetailViewModel::class.java)
    onViewModelReady(viewModel)

    // Each observer is bound to this activity's lifecycle and receives emissions only while the
    // activity is active.
    viewModel.promotionLiveData.observe(this, Observer { onPromotionDataChanged(it) })
    viewModel.closeScreenLiveData.observe(this, Observer { onCloseScreen() })
    viewModel.loadingLiveData.observe(this, Observer { onLoadingChanged(it) })
    viewModel.showWebViewLiveData.observe(this, Observer { onShowWebView(it) })
    viewModel.codeCopiedLiveData.observe(this, Observer { onCodeCopied() })

    buttonClose.setOnClickListener { viewModel.onCloseClicked() }
    buttonWebshop.setOnClickListener { viewModel.onVisitWebshopClicked() }
  }

  private fun onPromotionDataChanged(dataWrapper: PromotionDataWrapper) {
    val promotionItem = dataWrapper.promotionItem
    // The webshop group stays in its layout state until the first promotion data arrives.
    groupWebshop.visibility = View.VISIBLE
    // The button label follows the promotion's coachLanguage rather than the device locale.
    buttonWebshop.text = ResourceProvider.getLabelGetCodeString(LanguageUtil.getLocaleByLanguageCode(dataWrapper.promotionItem.coachLanguage))
    textViewPartner.text = promotionItem.partner

    // The first ListItem argument is the adapter's view type
    val listItems: MutableList<ListItem> = mutableListOf()

    // The order of these adds sets the on-screen order. Optional fields that are null add no row.
    promotionItem.image?.mediumUrl?.let { listItems.add(ListItem(PromotionAdapter.VIEW_TYPE_COVER, it)) }
    promotionItem.title?.let { listItems.add(ListItem(PromotionAdapter.VIEW_TYPE_TITLE, it)) }
    promotionItem.subtitle?.let { listItems.add(ListItem(PromotionAdapter.VIEW_TYPE_SUBTITLE, it)) }
    // The promo row takes its data from the wrapper rather than from promotionItem.
    if (promotionItem.hasPromotionCode) listItems.add(ListItem(PromotionAdapter.VIEW_TYPE_PROMO, dataWrapper.promotionCodeListItem))
    promotionItem.description?.let { listItems.add(ListItem(PromotionAdapter.VIEW_TYPE_DESCRIPTION, it)) }

    promotionItem.promotionDisclaimers?.forEach {
      listItems.add(ListItem(PromotionAdapter.VIEW_TYPE_DISCLAIMER, it))
    }

    // The header is added only when at least one instruction exists, so an empty section gets no
    // heading.
    if (!promotionItem.promotionInstructions.isNullOrEmpty()) listItems.add(ListItem(PromotionAdapter.VIEW_TYPE_HEADER, getString(R.string.memberBenefit_instructions_label)))

    // Numbering starts at 1. With three instructions, the rows get 1, 2 and 3.
    promotionItem.promotionInstructions?.forEachIndexed { index, text ->
      listItems.add(ListItem(PromotionAdapter.VIEW_TYPE_INSTRUCTION, PromotionInstructionListItem(index + 1, text)))
    }

    adapter.setData(listItems)
  }

  private fun onLoadingChanged(isLoading: Boolean) {
    viewLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
  }

  // If no app can open the URL, the exception is caught and nothing happens.
  private fun onShowWebView(url: String) {
    try {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
      // Do nothing.
    }
  }

  private fun onCodeCopied() {
    showToast(R.string.memberBenefit_codeCopied_message)
  }

  // The dialog can't be cancelled, so its only button calls the same view model method as the
  // close button.
  override fun onClearErrorOccurred(clearError: String) {
    Dialog(this)
        .setMessage(null, clearError)
        .setCancelable(false)
        .setPositiveButton(R.string.general_close) { viewModel.onCloseClicked() }
        .show()
  }

  private fun onCloseScreen() {
    finish()
  }

  // The adapter's row callbacks are forwarded straight to the view model.
  override fun onCopyCodeClicked() {
    viewModel.onCopyCodeClicked()
  }

  override fun onPromotionClicked() {
    viewModel.onPromotionClicked()
  }
}
