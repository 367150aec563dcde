/*
 * Drives the subscription screen by loading three sources, merging them into one list of rows and
 * running purchase, plan-change and restore flows. The three sources are the user's server-side
 * subscriptions, the bundles with their store prices, and the device's store purchases. They can
 * finish in any order; each sets its own flag, and onPartOfDataLoaded builds the list and links
 * stray store purchases only once all three are set. BillingHelper results come back through the
 * listener methods, and every action or callback that changes per-bundle state calls
 * updateListData, which rebuilds all rows from the fields. ContentState picks whether the options
 * are shown, and the loading and error indicators are visible only while they are.
 */
package be.meltemex.start2run.ui.onboarding.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.exceptions.NoConnectionException
import be.meltemex.start2run.exceptions.ServerDownException
import be.meltemex.start2run.exceptions.UnknownException
import be.meltemex.start2run.model.Bundle
import be.meltemex.start2run.model.Subscription
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.ui.onboarding.model.SubscriptionBundleListItem
import be.meltemex.start2run.utils.ActivityProvider
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.BillingHelper
import be.meltemex.start2run.utils.GooglePlayBillingHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.utils.SingleLiveEvent
import com.android.billingclient.api.Purchase
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * manageMode opens directly on the options, sorts subscribed bundles first and hides the back
 * button. welcomeMode skips all data loading and makes Next close the screen instead of showing
 * the options.
 */
class SubscriptionViewModel(
    private val billingHelper: BillingHelper,
    private val manageMode: Boolean,
    private val welcomeMode: Boolean
) : BaseViewModel(), BillingHelper.BillingHelperListener {
    /*                      LIVE DATA                     */
    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    private val itemPurchasedMutableLiveData = SingleLiveEvent<Unit>()
    private val itemRestoredMutableLiveData = SingleLiveEvent<Unit>()
    private val errorMutableLiveData = SingleLiveEvent<Error>()
    private val subscriptionOptionsVisibleMutableLiveData = MutableLiveData<Boolean>()
    private val showWebViewMutableLiveData = SingleLiveEvent<String>()
    private val headerImageUrlMutableLiveData = MutableLiveData<String>()
    private val listDataMutableLiveData = MutableLiveData<List<SubscriptionBundleListItem>>()
    /**
     * Starts false so no error view appears before a load has actually failed.
     */
    private val errorVisibleMutableLiveData = MutableLiveData<Boolean>(false)
    private val backButtonVisibleMutableLiveData = MutableLiveData<Boolean>(false)
    /**
     * Each public LiveData only exposes its private mutable source, so observers can read but
     * cannot post values.
     */
    val closeScreenLiveData: LiveData<Unit>
        get() = closeScreenMutableLiveData
    val itemPurchasedLiveData: LiveData<Unit>
        get() = itemPurchasedMutableLiveData
    val itemRestoredLiveData: LiveData<Unit>
        get() = itemRestoredMutableLiveData
    val errorLiveData: LiveData<Error>
        get() = errorMutableLiveData
    val subscriptionOptionsVisibleLiveData: LiveData<Boolean>
        get() = subscriptionOptionsVisibleMutableLiveData
    val showWebViewLiveData: LiveData<String>
        get() = showWebViewMutableLiveData
    val headerImageUrlLiveData: LiveData<String>
        get() = headerImageUrlMutableLiveData
    val listDataLiveData: LiveData<List<SubscriptionBundleListItem>>
        get() = listDataMutableLiveData
    val errorVisibleLiveData: LiveData<Boolean>
        get() = errorVisibleMutableLiveData
    val backButtonVisibleLiveData: LiveData<Boolean>
        get() = backButtonVisibleMutableLiveData

    /*                 OTHER VARIABLES                    */
    private var bundles = listOf<Bundle>()
    /**
     * Subscriptions the server holds for this user, filled by getUser. They are matched against
     * bundles by bundle id and against store purchases by product id.
     */
    private var subscriptions = listOf<Subscription>()
    /**
     * Store prices for every non-empty month and year product id of the bundles; updateListData
     * looks them up per row by productId.
     */
    private var prices = listOf<BillingHelper.Price>()
    /**
     * Mutable because onItemPurchased appends a new purchase, so rebuilt rows and plan changes see
     * it before any reload.
     */
    private var purchases = mutableListOf<Purchase>()
    /**
     * True from the first load request until all parts arrive or one fails. updateLoadingState
     * reads it to drive the spinner.
     */
    private var loadingData = false
    /**
     * These three flags are each set once by their own load and never reset, so the list build in
     * onPartOfDataLoaded runs only after the last one arrives.
     */
    private var subscriptionsLoaded = false
    private var bundlesLoaded = false
    private var purchasesLoaded = false
    /**
     * The bundle whose purchase, plan change or restore is in progress; stopActivePurchaseFlow
     * uses it to clear that bundle's busy state.
     */
    private var bundleToPurchase: Bundle? = null
    /**
     * Latest purchase reported by the billing helper, kept so linking it to the account can be
     * retried.
     */
    private var purchase: Purchase? = null
    /**
     * Has an entry only for bundles with a flow in progress. An entry for any other bundle turns a
     * row into PURCHASING_OTHER_SUBSCRIPTION.
     */
    private var loadingStateForBundles = mutableMapOf<Int, PurchaseState>() // bundle id, state
    /**
     * A bundle with no entry is treated as having the year option selected; see updateListData.
     */
    private var hasSelectedYearSubscriptionForBundle = mutableMapOf<Int, Boolean>() // bundle id, true if year was selected
    private var contentState = ContentState.INFO
    /**
     * Set true when a load fails; nothing in this class sets it back to false.
     */
    private var errorLoadingData = false
    /**
     * Together with loadingPurchases, lets onError tell a failed data load apart from a failed
     * purchase flow.
     */
    private var loadingPrices = false
    private var loadingPurchases = false

    /**
     * Runs updateContent before any data arrives so the visibility flags have values right away.
     * In welcomeMode no data is requested, so the list stays empty and onPartOfDataLoaded never
     * fires.
     */
    init {
        // load header image
        headerImageUrlMutableLiveData.value = PreferencesHelper.getCoachAssetHeader()

        contentState = when (manageMode) {
            true -> ContentState.OPTIONS
            false -> ContentState.INFO
        }
        updateContent()

        // listen to billing events
        billingHelper.setBillingHelperListener(this)

        if (welcomeMode.not()) {
            // load user
            getUser()

            // load bundles
            getBundles()
        }
    }

    /**
     * Pushes the visibility of the options and back button for contentState. It then recomputes
     * loading and error, because both are masked by contentState and must change whenever the page
     * switches.
     */
    private fun updateContent() {
        when (contentState) {
            ContentState.INFO -> {
                subscriptionOptionsVisibleMutableLiveData.value = false
                backButtonVisibleMutableLiveData.value = false
            }
            ContentState.OPTIONS -> {
                subscriptionOptionsVisibleMutableLiveData.value = true
                // Back only appears when the options were reached from the info page; in
                // manageMode there is no such page to return to.
                backButtonVisibleMutableLiveData.value = manageMode.not()
            }
        }

        updateLoadingState()
        updateErrorState()
    }

    private fun updateLoadingState() {
        // Example: while loading on INFO, no spinner shows; after onNextClicked switches to
        // OPTIONS, updateContent reruns this and the spinner appears.
        loadingMutableLiveData.value = loadingData && contentState == ContentState.OPTIONS
    }

    private fun updateErrorState() {
        errorVisibleMutableLiveData.value = errorLoadingData && contentState == ContentState.OPTIONS
    }

    /**
     * Loads the user for its server subscriptions, one of the three parts. On failure the loading
     * flag drops and the error flag rises; the exception handlers have empty bodies, so only the
     * error view reacts.
     */
    private fun getUser() {
        loadingData = true
        updateLoadingState()
        addDisposable(DataManager.getUser()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                subscriptions = it.subscriptions
                subscriptionsLoaded = true
                onPartOfDataLoaded()
            },{
                loadingData = false
                updateLoadingState()
                errorLoadingData = true
                updateErrorState()
                checkError(it,
                    ErrorHandler(ServerDownException::class.java) {
                        /* Do nothing */
                    },
                    ErrorHandler(NoConnectionException::class.java) {
                        /* Do nothing */
                    },
                    ErrorHandler(UnknownException::class.java) {
                        /* Do nothing */
                    })
            })
        )
    }

    /**
     * Loads the bundles, then asks billing for their prices. bundlesLoaded is set only once prices
     * arrive, and getPurchases starts only then, so purchases always load after prices.
     */
    private fun getBundles() {
        loadingData = true
        updateLoadingState()
        addDisposable(DataManager.getBundles()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bundles ->

                // Sort bundles so that current coach bundle is first (first item in recyclerview)
                val currentCoach = PreferencesHelper.getCoachId()
                // sortedByDescending on a Boolean puts true first. With current coach 5, bundles
                // A(3), B(5), C(5,7) become B, C, A, and the stable sort keeps B ahead of C.
                this.bundles = bundles.sortedByDescending { it.coaches.contains(currentCoach) }

                // Get all productIds of bundles
                val productIds = bundles.flatMap { listOf(it.productIdMonth, it.productIdYear) }.filter { it.isNotEmpty() }

                // Dropping empty ids means a bundle lacking a month or year product only requests
                // the other one. The list is built from the unsorted bundles, which does not
                // matter for the later lookups by id.
                loadingPrices = true

                // Get the prices of those products
                billingHelper.getSubscriptionProducts(productIds, { prices ->
                    loadingPrices = false

                    this.prices = prices
                    bundlesLoaded = true
                    // getPurchases is started before onPartOfDataLoaded runs. If its callback has
                    // not fired yet, this call finds purchasesLoaded false and does nothing.
                    getPurchases()
                    onPartOfDataLoaded()
                })
            },{
                loadingData = false
                updateLoadingState()
                errorLoadingData = true
                updateErrorState()
                checkError(it,
                    ErrorHandler(ServerDownException::class.java) {
                        /* Do nothing */
                    },
                    ErrorHandler(NoConnectionException::class.java) {
                        /* Do nothing */
                    },
                    ErrorHandler(UnknownException::class.java) {
                        /* Do nothing */
                    })
            })
        )
    }

    /**
     * Replaces the purchase list wholesale with what the store reports. Internal rather than
     * private, so it is callable from elsewhere in the module.
     */
    internal fun getPurchases() {
        loadingPurchases = true
        billingHelper.getAllSubscriptionPurchases {
            loadingPurchases = false
            purchases = it.toMutableList()
            purchasesLoaded = true
            onPartOfDataLoaded()
        }
    }

    /**
     * Gate for the merge: the first and second arrivals return without effect, and the third
     * builds the list and checks for unlinked purchases.
     */
    internal fun onPartOfDataLoaded() {
        if (subscriptionsLoaded && bundlesLoaded && purchasesLoaded) {
            loadingData = false
            updateLoadingState()
            updateListData()
            restoreSubscriptionsIfNecessary()
        }
    }

    /**
     * A store purchase counts as linked when any server subscription's bundle has its sku as month
     * or year product. Example: the server knows bundle 2 with m2 and y2, and the store reports m2
     * and y4; only y4 is sent to restoreSubscriptions.
     */
    private fun restoreSubscriptionsIfNecessary() {
        // Some active subscriptions from Play Store aren't linked to server, link them
        val unlinkedPurchases = purchases.filter { purchase ->
            subscriptions.none { it.bundle.productIdMonth == purchase.sku || it.bundle.productIdYear == purchase.sku }
        }

        // Logs only whether unlinked purchases exist, not which ones.
        Log.i("UpdateSubscriptions", "subscriptions on Play Store that aren't registered in the backend: ${unlinkedPurchases.isNotEmpty()}")

        if (unlinkedPurchases.isNotEmpty()) {
            restoreSubscriptions(unlinkedPurchases)
        }
    }

    private fun restoreSubscriptions(purchases: List<Purchase>) {
        // Sets the spinner LiveData inherited from BaseViewModel directly, leaving loadingData and
        // the list untouched. On failure only an UnknownException posts an error event.
        loadingMutableLiveData.value = true
        addDisposable(DataManager.subscribeMultiple(purchases)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loadingMutableLiveData.value = false

                Log.i("UpdateSubscriptions", "All subscriptions restored")
            }, {
                loadingMutableLiveData.value = false

                Log.i("UpdateSubscriptions", "Failed to restore subscriptions")

                checkError(it,
                    ErrorHandler(UnknownException::class.java) {
                        errorMutableLiveData.value = Error.SUBSCRIPTION_LINKING_FAILED
                    }
                )
            })
        )
    }

    /**
     * Rebuilds every row from the current fields and replaces the whole list. Because it runs
     * after each state change, posting the list is its only effect.
     */
    private fun updateListData() {
        val list = if (manageMode) {
            // Sort so that active subscriptions are always on top
            bundles.sortedWith(Comparator<Bundle> { o, o1 ->
                val isO1Subscribed = subscriptions.firstOrNull { it.bundle.id == o1.id } != null
                // Boolean compareTo orders false before true, and comparing o1 against o inverts
                // that. If o is subscribed and o1 is not, false.compareTo(true) is negative, so o
                // goes first. Bundles equal here keep their coach order.
                val isOSubscribed = subscriptions.firstOrNull { it.bundle.id == o.id } != null
                return@Comparator isO1Subscribed.compareTo(isOSubscribed)
            })
        } else {
            bundles
        }.map { bundle ->
            val priceObjectMonth = prices.firstOrNull { it.productId == bundle.productIdMonth }
            val priceMonth = priceObjectMonth?.formattedPrice
            // The shown promo is the introductory price when it is non-empty, otherwise the promo
            // price; with no price object both price and promo are null.
            val pricePromoMonth = priceObjectMonth?.let {
                it.formattedIntroductoryPrice.ifEmpty {
                    it.formattedPromoPrice
                }
            }
            // The comparison with true turns a null chain, meaning no price for this product, into
            // false.
            val hasIntroductoryPriceMonth = priceObjectMonth?.formattedIntroductoryPrice?.isNotEmpty() == true
            val introductoryPricePeriodMonth = priceObjectMonth?.introductoryPricePeriod
            // Cycles default to 0 when the month product has no price.
            val introductoryPriceCyclesMonth = priceObjectMonth?.introductoryPriceCycles ?: 0
            val freeTrialPeriodMonth = priceObjectMonth?.freeTrialPeriod

            val priceObjectYear = prices.firstOrNull { it.productId == bundle.productIdYear }
            val priceYear = priceObjectYear?.formattedPrice
            val pricePromoYear = priceObjectYear?.let {
                it.formattedIntroductoryPrice.ifEmpty {
                    it.formattedPromoPrice
                }
            }
            val hasIntroductoryPriceYear = priceObjectYear?.formattedIntroductoryPrice?.isNotEmpty() == true
            val introductoryPricePeriodYear = priceObjectYear?.introductoryPricePeriod
            val introductoryPriceCyclesYear = priceObjectYear?.introductoryPriceCycles ?: 0
            val freeTrialPeriodYear = priceObjectYear?.freeTrialPeriod

            val subscription = subscriptions.firstOrNull { it.bundle.id == bundle.id }
            // A row is read-only only when its server subscription has type GOOGLE.
            val isReadOnly = subscription?.type == Subscription.SubscriptionType.GOOGLE
            // A plan counts as purchased when any store purchase has that plan's product id as
            // sku.
            val alreadyPurchasedYear = purchases.firstOrNull { it.sku == bundle.productIdYear } != null
            val alreadyPurchasedMonth = purchases.firstOrNull { it.sku == bundle.productIdMonth } != null
            // Defaults to true, so a bundle the user never toggled shows the year option selected.
            val selectedSubscriptionIsYear = hasSelectedYearSubscriptionForBundle[bundle.id] ?: true

            SubscriptionBundleListItem(
                bundle,
                subscription,
                priceMonth,
                pricePromoMonth,
                hasIntroductoryPriceMonth,
                introductoryPricePeriodMonth,
                introductoryPriceCyclesMonth,
                freeTrialPeriodMonth,
                priceYear,
                pricePromoYear,
                hasIntroductoryPriceYear,
                introductoryPricePeriodYear,
                introductoryPriceCyclesYear,
                freeTrialPeriodYear,
                // Another bundle is being purchased
                if (loadingStateForBundles.keys.any { it != bundle.id }) {
                    // Any busy entry for another bundle takes precedence over this bundle's own
                    // state. With flows marked on bundles 2 and 3, both rows show
                    // PURCHASING_OTHER_SUBSCRIPTION. Otherwise the bundle's own PurchaseState maps
                    // one to one, and no entry means DONE.
                    SubscriptionBundleListItem.SubscriptionLoadingState.PURCHASING_OTHER_SUBSCRIPTION
                } else when (loadingStateForBundles[bundle.id]) {
                    PurchaseState.MONTH -> SubscriptionBundleListItem.SubscriptionLoadingState.PURCHASING_SUBSCRIPTION_MONTH
                    PurchaseState.YEAR -> SubscriptionBundleListItem.SubscriptionLoadingState.PURCHASING_SUBSCRIPTION_YEAR
                    PurchaseState.RESTORE -> SubscriptionBundleListItem.SubscriptionLoadingState.RESTORING_PURCHASE
                    PurchaseState.CHANGE_TO_YEAR -> SubscriptionBundleListItem.SubscriptionLoadingState.CHANGING_TO_YEAR
                    PurchaseState.CHANGE_TO_MONTH -> SubscriptionBundleListItem.SubscriptionLoadingState.CHANGING_TO_MONTH
                    else -> SubscriptionBundleListItem.SubscriptionLoadingState.DONE
                },
                isReadOnly,
                alreadyPurchasedYear,
                alreadyPurchasedMonth,
                selectedSubscriptionIsYear
            )
        }
        listDataMutableLiveData.value = list
    }

    /**
     * Marks the bundle busy and redraws before asking billing. The state is YEAR or MONTH with no
     * old purchase, and CHANGE_TO_YEAR or CHANGE_TO_MONTH when one is replaced. If no store
     * purchase matches the product, the billing flow starts with the old sku and token; otherwise
     * the busy mark is cleared and ALREADY_SUBSCRIBED is posted.
     */
    private fun purchaseSubscription(bundle: Bundle, yearly: Boolean, oldPurchase: Purchase?) {
        bundleToPurchase = bundle
        val productId = if (yearly) bundle.productIdYear else bundle.productIdMonth
        loadingStateForBundles[bundle.id] = when {
            yearly && oldPurchase == null -> PurchaseState.YEAR
            yearly.not() && oldPurchase == null -> PurchaseState.MONTH
            yearly && oldPurchase != null -> PurchaseState.CHANGE_TO_YEAR
            else -> PurchaseState.CHANGE_TO_MONTH
        }
        updateListData()
        billingHelper.getSubscriptionPurchases(arrayOf(productId)) { purchases ->
            if (purchases.isEmpty()) {
                ActivityProvider.getCurrentActivity()?.let { activity ->
                    billingHelper.purchaseSubscription(productId, oldPurchase?.sku, oldPurchase?.purchaseToken, activity)
                }
            } else {
                stopActivePurchaseFlow()
                errorMutableLiveData.value = Error.ALREADY_SUBSCRIBED
            }
        }
    }

    /**
     * Sends the stored purchase to the server and does nothing when none has been reported.
     * Success posts purchased or restored, depending on restore, and then closes the screen.
     * Failure clears the busy row, and only an UnknownException posts SUBSCRIPTION_LINKING_FAILED.
     */
    private fun linkSubscriptionToAccount(restore: Boolean) {
        purchase?.let { purchase ->
            addDisposable(DataManager.subscribe(purchase.packageName, purchase.sku, purchase.purchaseToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (restore) {
                        itemRestoredMutableLiveData.call()
                    } else {
                        itemPurchasedMutableLiveData.call()
                    }

                    if (welcomeMode) {
                        // A subscription was purchased during the log in flow
                        AnalyticsHelper.onSignUpSuccess()
                    }

                    closeScreenMutableLiveData.call()
                }, {
                    stopActivePurchaseFlow()

                    checkError(it,
                        ErrorHandler(UnknownException::class.java) {
                            errorMutableLiveData.value = Error.SUBSCRIPTION_LINKING_FAILED
                        }
                    )
                })
            )
        }
    }

    /**
     * Sends all given purchases in one request. Success posts restored and closes the screen;
     * failure clears the busy row, and only an UnknownException posts RESTORE_FAILED.
     */
    private fun restorePurchases(purchases: List<Purchase>) {
        addDisposable(DataManager.restorePurchases(purchases)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                itemRestoredMutableLiveData.call()
                closeScreenMutableLiveData.call()
            }, {
                stopActivePurchaseFlow()

                checkError(it,
                    ErrorHandler(UnknownException::class.java) {
                        errorMutableLiveData.value = Error.RESTORE_FAILED
                    }
                )
            })
        )
    }

    /**
     * Clears the busy mark of bundleToPurchase only and redraws. With no bundle in progress it
     * does nothing, not even a redraw.
     */
    private fun stopActivePurchaseFlow() {
        bundleToPurchase?.let { bundle ->
            loadingStateForBundles.remove(bundle.id)
            updateListData()
            bundleToPurchase = null
        }
    }

    /**
     * From OPTIONS, back returns to INFO unless in manageMode, where it closes like every other
     * case.
     */
    fun onBackClicked() {
        when (contentState) {
            ContentState.INFO -> {
                closeScreenMutableLiveData.call()
            }
            ContentState.OPTIONS -> {
                when (manageMode) {
                    true -> {
                        closeScreenMutableLiveData.call()
                    }
                    false -> {
                        contentState = ContentState.INFO
                        updateContent()
                    }
                }
            }
        }
    }

    fun onCloseClicked() {
        closeScreenMutableLiveData.call()
    }

    fun onPurchaseSubscriptionMonthClicked(bundle: Bundle) {
        purchaseSubscription(bundle, false, null)
    }

    fun onPurchaseSubscriptionYearClicked(bundle: Bundle) {
        purchaseSubscription(bundle, true, null)
    }

    /**
     * Unlike restoreSubscriptionsIfNecessary, linked ids here come from the productId of
     * GOOGLE-type subscriptions rather than from their bundles. Every unlinked purchase is
     * restored, not only this bundle's; the bundle just carries the busy mark.
     */
    fun onRestorePurchaseClicked(bundle: Bundle) {
        val linkedProductIds = subscriptions
            .filter { it.type == Subscription.SubscriptionType.GOOGLE }
            .mapNotNull { it.productId }

        // Filter all purchases that aren't already linked to account
        val unlinkedPurchases = purchases.filter { !linkedProductIds.contains(it.sku) }

        if (unlinkedPurchases.isNotEmpty()) {
            bundleToPurchase = bundle
            loadingStateForBundles[bundle.id] = PurchaseState.RESTORE
            updateListData()
            restorePurchases(unlinkedPurchases)
        } else {
            errorMutableLiveData.value = Error.NO_SUBSCRIPTIONS_TO_RESTORE
        }
    }

    fun onChangeToYearlyClicked(subscriptionBundleListItem: SubscriptionBundleListItem) {
        // Finds the monthly purchase to replace. If none is found, oldPurchase is null and the
        // flow runs with state YEAR instead of CHANGE_TO_YEAR.
        val currentPurchase = purchases.firstOrNull { it.sku == subscriptionBundleListItem.bundle.productIdMonth }
        purchaseSubscription(subscriptionBundleListItem.bundle, true, currentPurchase)
    }

    fun onChangeToMonthlyClicked(subscriptionBundleListItem: SubscriptionBundleListItem) {
        val currentPurchase = purchases.firstOrNull { it.sku == subscriptionBundleListItem.bundle.productIdYear }
        purchaseSubscription(subscriptionBundleListItem.bundle, false, currentPurchase)
    }

    fun onCancelSubscriptionClicked(subscriptionBundleListItem: SubscriptionBundleListItem) {
        // Cancel and manage both open the store's subscription management page.
        showWebViewMutableLiveData.value = "https://play.google.com/store/account/subscriptions"
    }

    fun onManageSubscriptionClicked(subscriptionBundleListItem: SubscriptionBundleListItem) {
        showWebViewMutableLiveData.value = "https://play.google.com/store/account/subscriptions"
    }

    /**
     * Only changes which option the row shows as selected; nothing is bought.
     */
    fun onYearSubscriptionSelected(bundle: Bundle) {
        hasSelectedYearSubscriptionForBundle[bundle.id] = true
        updateListData()
    }

    fun onMonthSubscriptionSelected(bundle: Bundle) {
        hasSelectedYearSubscriptionForBundle[bundle.id] = false
        updateListData()
    }

    fun onRetryLinkingClicked() {
        // Retries with restore set, so success posts itemRestored rather than itemPurchased.
        linkSubscriptionToAccount(true)
    }

    fun onCancelLinkingClicked() {
        stopActivePurchaseFlow()
    }

    /**
     * In welcomeMode no data was loaded, so the options page is never shown and Next closes the
     * screen.
     */
    fun onNextClicked() {
        if (welcomeMode) {
            closeScreenMutableLiveData.call()
        } else {
            contentState = ContentState.OPTIONS
            updateContent()
        }
    }

    fun onTermsClicked() {
        showWebViewMutableLiveData.value = ResourceProvider.getTermsLink()
    }

    fun onPrivacyClicked() {
        showWebViewMutableLiveData.value = ResourceProvider.getPrivacyLink()
    }

    /*              BillingHelper.BillingHelperListener              */
    override fun onItemPurchased(purchase: Purchase) {
        // Stored so linking and any later retry use it. Appended to purchases so rebuilt rows
        // count that plan as already purchased.
        this.purchase = purchase
        this.purchases.add(purchase)
        linkSubscriptionToAccount(false)
        AnalyticsHelper.onMadePurchase()
    }

    override fun onError(error: GooglePlayBillingHelper.Error) {
        // While prices or purchases are loading, a billing error counts as a failed load: it
        // clears one loading flag, prices first, and shows the error view. Otherwise it ends the
        // purchase flow and maps the billing error to a screen event.
        if (loadingPrices || loadingPurchases) {
            // There is an error with loading the billing prices or purchases
            if (loadingPrices) {
                loadingPrices = false
            } else if (loadingPurchases) {
                loadingPurchases = false
            }
            loadingData = false
            updateLoadingState()
            errorLoadingData = true
            updateErrorState()
        } else {
            stopActivePurchaseFlow()
            when (error) {
                GooglePlayBillingHelper.Error.SUBSCRIPTION_NOT_SUPPORTED -> {
                    errorMutableLiveData.value = Error.SUBSCRIPTION_NOT_SUPPORTED
                }
                GooglePlayBillingHelper.Error.GENERAL -> {
                    onGeneralError()
                }
                // The purchase is reported as purchased, but no linking or closing of the screen
                // follows.
                GooglePlayBillingHelper.Error.PURCHASE_OK_BUT_NO_DATA -> {
                    if (welcomeMode) {
                        AnalyticsHelper.onSignUpSuccess()
                    }
                    itemPurchasedMutableLiveData.call()
                }
                else -> {
                    // DO NOTHING
                }
            }
        }
    }

    /**
     * Values posted to errorLiveData for the view to show.
     */
    enum class Error {
        SUBSCRIPTION_NOT_SUPPORTED,
        SUBSCRIPTION_LINKING_FAILED,
        RESTORE_FAILED,
        ALREADY_SUBSCRIBED,
        NO_SUBSCRIPTIONS_TO_RESTORE
    }

    /**
     * The flow a bundle is currently in; updateListData maps each value onto one row loading
     * state.
     */
    enum class PurchaseState {
        MONTH,
        YEAR,
        RESTORE,
        CHANGE_TO_YEAR,
        CHANGE_TO_MONTH
    }

    /**
     * OPTIONS shows the subscription options; INFO hides them along with the loading and error
     * indicators.
     */
    enum class ContentState {
        INFO,
        OPTIONS
    }

    /**
     * Always builds this view model from its stored arguments, whatever modelClass is asked for,
     * and casts the result to T without a check.
     */
    class Factory(private val billingHelper: BillingHelper, private val manageMode: Boolean, private val welcomeMode: Boolean) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return SubscriptionViewModel(billingHelper, manageMode, welcomeMode) as T
        }
    }
}
