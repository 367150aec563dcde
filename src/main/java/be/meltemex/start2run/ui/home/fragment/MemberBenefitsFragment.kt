/*
 * Shows the member benefits screen as one list of typed rows built from the view model's list data
 * and rendered by MemberBenefitsAdapter. The view model is created in onCreate, before any view
 * exists. Observers and the adapter are set up in onViewCreated. Every adapter callback is passed
 * straight to the view model. The view model answers through LiveData, which this fragment turns
 * into list updates, a loading indicator and activity starts.
 */
package be.meltemex.start2run.ui.home.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.R
import be.meltemex.start2run.api.model.PromotionItem
import be.meltemex.start2run.model.Article
import be.meltemex.start2run.model.Header
import be.meltemex.start2run.ui.base.BaseFragment
import be.meltemex.start2run.ui.home.list.MemberBenefitsAdapter
import be.meltemex.start2run.ui.home.viewmodel.MemberBenefitsViewModel
import be.meltemex.start2run.ui.home.viewmodel.MemberBenefitsViewModel.ListData
import be.meltemex.start2run.ui.home.viewmodel.MemberBenefitsViewModel.Navigation
import be.meltemex.start2run.ui.memberbenefit.activity.MemberBenefitDetailActivity
import be.meltemex.start2run.ui.settings.activity.SettingsListActivity
import be.meltemex.start2run.utils.ListDecorationHelper
import be.nextapps.core.ui.list.ListItem
import kotlinx.android.synthetic.main.fragment_member_benefits.*

class MemberBenefitsFragment : BaseFragment(), MemberBenefitsAdapter.MemberBenefitsAdapterListener {

    // Scoped to this fragment through ViewModelProvider(this, ...), so it is kept across
    // configuration changes while the fragment instance lives.
    private lateinit var viewModel: MemberBenefitsViewModel
    // Assigned only in onViewCreated. It is read in onChallengeListItemsChanged, which LiveData
    // only calls once the view lifecycle is started, after onViewCreated has finished.
    private lateinit var adapter: MemberBenefitsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(
            this,
            MemberBenefitsViewModel.Factory()
        )
            .get(MemberBenefitsViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_member_benefits, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewModelReady(viewModel)
        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // a view recreated from the back stack does not receive each update twice.
        viewModel.loadingLiveData.observe(viewLifecycleOwner, Observer {
            onLoadingChanged(it)
        })
        viewModel.challengeListItemsLiveData.observe(viewLifecycleOwner, Observer {
            onChallengeListItemsChanged(it)
        })
        viewModel.showWebViewLiveData.observe(viewLifecycleOwner, Observer {
            onShowWebView(it)
        })
        viewModel.navigationLiveData.observe(viewLifecycleOwner, Observer {
            onNavigationRequested(it)
        })

        // Created after the observers are registered. This is fine because no observer runs before
        // onViewCreated returns.
        adapter = MemberBenefitsAdapter(this)
        recyclerViewChallenges.adapter = adapter
        recyclerViewChallenges.addItemDecoration(ListDecorationHelper.createChallengesDecoration(view.context))

    }

    override fun onSettingsClicked() {
        viewModel.onSettingsClicked()
    }

    private fun onLoadingChanged(loading: Boolean) {
        // GONE rather than INVISIBLE, so the hidden loading view takes no layout space.
        viewLoading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    // The list is rebuilt from scratch on each emission. For example, MemberBenefits with 2
    // promotions and 3 articles gives toolbar, header, promotions, header, 3 articles and
    // read-all, which is 8 rows. With no promotions and no articles, only the toolbar row remains.
    // Empty gives 3 rows.
    private fun onChallengeListItemsChanged(listData: ListData) {
        val list = arrayListOf<ListItem>()
        // Every list begins with a toolbar row with no payload, whatever the state.
        list.add(ListItem(MemberBenefitsAdapter.VIEW_TYPE_TOOLBAR, null))

        when (listData) {
            is ListData.Empty -> {
                // In the empty state, the challenge header is followed by an empty placeholder
                // row.
                list.add(ListItem(MemberBenefitsAdapter.VIEW_TYPE_HEADER, Header(getString(R.string.challenge_labelHeader))))
                list.add(ListItem(MemberBenefitsAdapter.VIEW_TYPE_EMPTY, null))
            }
            is ListData.MemberBenefits -> {

                // The promotions section is left out entirely when there are no promotions. All
                // promotions share one promotions row instead of getting a row each.
                if (listData.memberBenefitsData.promotionItems.isNotEmpty()) {
                    list.add(ListItem(MemberBenefitsAdapter.VIEW_TYPE_HEADER, Header(getString(R.string.memberBenefits_labelHeader))))
                    list.add(ListItem(MemberBenefitsAdapter.VIEW_TYPE_PROMOTIONS, listData.memberBenefitsData.promotionItems))
                }

                if (listData.memberBenefitsData.articles.isNotEmpty()) {
                    // Only this header carries READ_ALL. Each article gets its own article row, and
                    // a read-all row closes the section.
                    list.add(ListItem(MemberBenefitsAdapter.VIEW_TYPE_HEADER, Header(getString(R.string.challenge_labelHeader), Header.ActionType.READ_ALL)))
                    list.addAll(listData.memberBenefitsData.articles.map {
                        ListItem(MemberBenefitsAdapter.VIEW_TYPE_ARTICLE, it)
                    })
                    list.add(ListItem(MemberBenefitsAdapter.VIEW_TYPE_READ_ALL_ARTICLES, null))
                }

            }
        }
        // The complete row list goes to the adapter in a single call.
        adapter.setData(list)
    }

    // Uri.parse does not validate the string. If no installed app handles the VIEW intent, the
    // exception is swallowed and the request does nothing visible.
    private fun onShowWebView(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // No app available to open the URL
        }
    }

    private fun onNavigationRequested(navigation: Navigation) {
        when (navigation) {
            is Navigation.Settings -> {
                // context is null once the fragment is detached. In that case the navigation
                // request is dropped.
                context?.let {
                    startActivity(
                        SettingsListActivity.getIntent(
                            it
                        )
                    )
                }
            }

            is Navigation.MemberBenefitDetail -> {
                // promotionId is passed through unchanged. The detail activity builds its own
                // intent from it.
                context?.let {
                    startActivity(
                        MemberBenefitDetailActivity.getIntent(
                            it,
                            navigation.promotionId
                        )
                    )
                }
            }
            is Navigation.Browser -> {
                // Handled the same way as onShowWebView: the request is silently ignored when no
                // app can open the URL.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(navigation.url)
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    // No app available to open the URL
                }
            }
        }
    }

    // Forwarded unchanged. Whether the end of the promotions row triggers anything is decided by
    // the view model.
    override fun onPromotionsListScrolledToEnd() {
        viewModel.onPromotionsListScrolledToEnd()
    }

    override fun onGetCodeClicked(promotionItem: PromotionItem) {
        viewModel.onGetCodeClicked(promotionItem)
    }

    // Header rows built in this fragment only attach READ_ALL, on the articles header.
    override fun onActionClicked(actionType: Header.ActionType) {
        viewModel.onActionClicked(actionType)
    }

    override fun onArticleClicked(article: Article) {
        viewModel.onArticleClicked(article)
    }

    override fun onReadAllArticlesClicked() {
        viewModel.onReadAllArticlesClicked()
    }

    companion object {

        /**
         * The fragment takes no arguments bundle. All its data comes from the view model.
         */
        fun newInstance(): MemberBenefitsFragment {
            return MemberBenefitsFragment()
        }

    }

}
