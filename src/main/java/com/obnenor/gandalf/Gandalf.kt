/*
 * Gandalf is the SDK entry point: constructing it restores campaign data (the saved server copy
 * first, then the bundled asset JSON for any gaps), user statuses and the network clients, and
 * initialSetup then starts the server load and the session machinery. Campaign requests go to
 * CampaignsProvider, while every track call looks up the last campaign requested for a type in
 * CampaignsTracker and sends a renamed impression to AnalyticsTracker. Each status setter passes a
 * change on to storage, the provider, analytics and LtoCampaignManager together so they stay in
 * step. Session start and end register and unregister a package-install receiver that feeds
 * LtoCampaignManager.
 */
package com.obnenor.gandalf

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.obnenor.gandalf.analytics.AnalyticsStorage
import com.obnenor.gandalf.analytics.AnalyticsTracker
import com.obnenor.gandalf.analytics.AnalyticsTracker.CampaignEvent
import com.obnenor.gandalf.analytics.getShouldTrackChildCampaigns
import com.obnenor.gandalf.analytics.model.ImpressionDataParam
import com.obnenor.gandalf.analytics.model.ProductInfo
import com.obnenor.gandalf.core.CampaignsLoader
import com.obnenor.gandalf.core.CampaignsProvider
import com.obnenor.gandalf.core.CampaignsStorage
import com.obnenor.gandalf.core.CampaignsTracker
import com.obnenor.gandalf.core.ContentProvider
import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.core.lto.LtoCampaignManager
import com.obnenor.gandalf.counter.CounterStorage
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CampaignImpression
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.ContentItem
import com.obnenor.gandalf.model.DefaultProduct
import com.obnenor.gandalf.model.Impression
import com.obnenor.gandalf.model.InAppProduct
import com.obnenor.gandalf.model.Limits
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.model.Product
import com.obnenor.gandalf.model.ProductType
import com.obnenor.gandalf.model.childCampaign
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.model.updateWithName
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.Environment
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.SessionTracker
import com.obnenor.gandalf.utils.ClientIdProvider
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.getVersionName
import com.obnenor.gandalf.utils.extensions.loadStringFromFile
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * defaultConfig is an asset file name read by loadDefaultContext; when userId is null, the id
 * comes from ClientIdProvider backed by GeneralStorage.
 */
class Gandalf(private val androidApp: Application,
              private val applicationName: String,
              private val defaultConfig: String,
              private val userId: String? = null) {

    /**
     * Referrer identificator
     */
    var referrerId: String? = null
        set(value) {
            // The getter returns this in-memory field, so the value starts null in each new
            // instance; init does not read it back from storage.
            field = value
            generalStorage.referrerId = value
            campaignProvider.referrerId = value
        }

    /**
     * Enable or disable geoip for the authorization
     */
    var turnOffGeoIP: Boolean = false
        get() = generalStorage.turnOffGeoIP
        set(value) {
            // The getter ignores this backing field and always reads GeneralStorage, so the stored
            // value is the one that counts.
            field = value
            // Setting the same value again returns here, so the token reset and the reload happen
            // only on a real change.
            if (generalStorage.turnOffGeoIP == value) return
            generalStorage.turnOffGeoIP = value
            authManager.config.turnOffGeoIP = value
            authManager.resetToken()
            // Campaigns are reloaded at once through the loader, without checking isSetup.
            update()
        }

    /**
     * Gandalf SDK environment
     */
    var environment: Environment = Environment.PROD
        get() = generalStorage.environment
        set(value) {
            // As with turnOffGeoIP, reads come from GeneralStorage; this field is written but
            // never read.
            field = value
            if (generalStorage.environment == value) return
            // One new client is shared by authorization, analytics and the loader, so all three
            // talk to the same environment.
            val client = NetworkClient(value)
            authManager.client = client
            analyticsTracker.client = client
            campaignsLoader.client = client
            generalStorage.environment = value
            authManager.resetToken()
            // Before initialSetup only the client and token change; the first load then happens in
            // initialSetup.
            if (isSetup) {
                update()
            }
        }

    /**
     * Subscription status
     * Important for providing of correct campaign!
     */
    var subscriptionStatus: SubscriptionState = SubscriptionState.INACTIVE
        set(value) {
            // The init block assigns this from storage, which runs this setter and pushes the
            // restored state to every consumer.
            field = value
            generalStorage.subscriptionState = value.stringValue
            campaignProvider.setSubscriptionStatus(value)
            analyticsTracker.setSubscriptionStatus(value)
            ltoCampaignManager.setSubscriptionStatus(value)
        }

    /**
     * InApp status
     * Important for providing of correct campaign!
     * Cannot be changed outside
     */
    private var inAppStatus: InAppStatus = InAppStatus.NEVER_PURCHASED
        set(value) {
            // Private so that only saveInAppPurchase and checkInAppStatusIsActual can move it,
            // both only towards PURCHASED.
            field = value
            generalStorage.inAppStatus = value.stringValue
            campaignProvider.setInAppStatus(value)
            analyticsTracker.setInAppStatus(value)
            ltoCampaignManager.setInAppStatus(value)
        }

    /**
     * Authorization status of the user
     * Important for providing of correct campaign!
     */
    var authorizationStatus: AuthorizationStatus = AuthorizationStatus.UNKNOWN
        set(value) {
            // Unlike the two status setters above, this one is not forwarded to AnalyticsTracker.
            field = value
            generalStorage.authorizationStatus = value.stringValue
            campaignProvider.setAuthorizationStatus(value)
            ltoCampaignManager.setAuthorizationStatus(value)
        }

    /**
     * Id of the current user
     */
    val clientId: String
        get() = config.user.id

    /**
     * Limits of the current campaigns
     */
    val limits: Limits
        get() = campaignProvider.getLimits()

    /**
     * Keeps each in-app default product's type; subscriptionProducts below drops it, since every
     * item there is a subscription.
     */
    val inappProducts: List<InAppProduct>
        get() = defaultProducts.filter { it.type.isInapp }
                .map { InAppProduct(it.productId, it.productContext, it.type) }

    val subscriptionProducts: List<Product>
        get() = defaultProducts.filter { it.type == ProductType.SUBSCRIPTION }
                .map { Product(it.productId, it.productContext) }

    /**
     * Public for reading; only init() assigns it.
     */
    lateinit var authManager: AuthorizationManager
        private set
    /**
     * These lateinit fields are assigned in init(), which the init block calls before any status
     * setter touches analyticsTracker.
     */
    private lateinit var analyticsTracker: AnalyticsTracker
    private lateinit var campaignsLoader: CampaignsLoader
    private lateinit var config: GandalfConfig

    /**
     * The lazy delegates are created on first use, so the order they are declared in does not
     * matter; campaignProvider, for example, pulls in ltoCampaignManager and campaignsTracker when
     * first read.
     */
    private val generalStorage by lazy {
        GeneralStorage(androidApp, getVersionName(androidApp))
    }

    private val campaignsTracker by lazy {
        CampaignsTracker(sessionCounter, sessionTracker, generalStorage, CounterStorage(androidApp))
    }

    private val campaignProvider by lazy {
        CampaignsProvider(androidApp, campaignsTracker, ltoCampaignManager, generalStorage)
    }

    private val campaignsStorage by lazy {
        CampaignsStorage(androidApp)
    }

    private val ltoCampaignManager by lazy {
        LtoCampaignManager(androidApp, sessionTracker, sessionCounter, campaignsTracker)
    }

    private val contentProvider = ContentProvider()
    /**
     * SessionTracker is an object, so its state is shared by every Gandalf instance; init()
     * initializes it with the application.
     */
    private val sessionTracker = SessionTracker
    private val sessionCounter by lazy {
        SessionCounter(generalStorage, sessionTracker)
    }
    /**
     * Maps an event name to the parameter keys it allows; checkIsEventValid checks campaign
     * requests against it.
     */
    private var nativeElements: Map<String, List<String>> = mapOf()
    private var defaultProducts: List<DefaultProduct> = listOf()

    /**
     * Set by initialSetup; it guards against a second setup and gates the reload in the
     * environment setter.
     */
    private var isSetup = false

    private var packageAddedReceiver: BroadcastReceiver? = null
    /**
     * The initializer writes the backing field directly, so Logger.isEnabled changes only when
     * this property is assigned later.
     */
    var isLoggingEnabled: Boolean = true
        set(value) {
            field = value
            Logger.isEnabled = value
        }

    init {
        // Must run first: it builds analyticsTracker and the rest, which the status setters below
        // use.
        init()

        subscriptionStatus = SubscriptionState.fromValue(generalStorage.subscriptionState)
        inAppStatus = InAppStatus.fromValue(generalStorage.inAppStatus)
        authorizationStatus = AuthorizationStatus.fromValue(generalStorage.authorizationStatus)

        // Runs after the statuses are restored so a stale stored status can be replaced.
        checkInAppStatusIsActual()
        observeSessionState()
    }

    private fun checkInAppStatusIsActual() {
        // For example, if the tracker has recorded in-app product "x" but storage says
        // NEVER_PURCHASED, the status becomes PURCHASED and that change reaches every consumer
        // through the setter.
        if (campaignsTracker.getPurchasedInAppProducts().isNotEmpty()
                && inAppStatus != InAppStatus.PURCHASED) {
            inAppStatus = InAppStatus.PURCHASED
        }
    }

    private fun observeSessionState() {
        // distinctUntilChanged drops repeated states, so registrations and unregistrations
        // alternate and a start never registers a second receiver on top of a live one.
        sessionTracker.observeSessionStateChange()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { isStarted ->
                    if (isStarted) {
                        onSessionStart()
                    } else {
                        onSessionEnd()
                    }
                }
    }

    private fun onSessionStart() {
        registerReceiver()
    }

    private fun onSessionEnd() {
        unregisterReceiver()
    }

    /**
     * Calling it again does nothing. It loads campaigns first, then starts the session counter,
     * the session tracker and analytics.
     */
    fun initialSetup() {
        if (isSetup) {
            return
        }
        isSetup = true
        update()
        sessionCounter.start()
        sessionTracker.start()
        analyticsTracker.setup()
    }

    /** 
     * Loads campaigns from the server
     */
    fun update() {
        campaignsLoader.load()
    }

    /**
     * Get last impression of the last requested campaign of the same type,
     * or of the given campaign if none of that type was requested
     * @param campaign Campaign to look up
     * @param event innerEvent
     */
    fun getLastImpression(campaign: Campaign,
                          event: String): Impression? {
        // A request recorded for the same type wins over the passed campaign, and its default
        // flag, event name and parameters are reused.
        val lastRequestedCampaign = campaignsTracker.getLastRequestedCampaign(campaign.type)

        return if (lastRequestedCampaign != null) {
            campaignsTracker.getLastImpression(
                lastRequestedCampaign.campaign,
                lastRequestedCampaign.isDefaultCampaign,
                lastRequestedCampaign.eventName,
                lastRequestedCampaign.parameters
            )
        } else {
            // With no recorded request, the given campaign is treated as non-default with no
            // parameters.
            campaignsTracker.getLastImpression(campaign, false, event)
        }
    }

    fun getLastImpression(type: CampaignType,
                          name: String,
                          event: String,
                          parameters: Map<String, String>? = null): Impression? {
        // Always looks the impression up as a non-default campaign.
        return campaignsTracker.getLastImpression(type, name, false, event, parameters)
    }

    fun getLimitedOffers(): List<LtoInfo> {
        return ltoCampaignManager.getActiveOffers()
    }

    fun completeOffer(campaignName: String) {
        ltoCampaignManager.completeLtoCampaign(campaignName)
    }

    fun observeLimitedOffers(): Observable<List<LtoInfo>> {
        return ltoCampaignManager.getActiveOffersSubject()
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun observeCompleteOfferEvents(): Observable<LtoInfo> {
        return ltoCampaignManager.getCompleteOfferSubject()
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun hasProcessedPurchase(product: String): Boolean {
        return campaignsTracker.getAllPurchasedProducts().contains(product)
    }

    fun getContentList(
        groupKey: String,
        contentKey: String,
        tags: List<String> = emptyList()
    ): List<ContentItem> {
        return contentProvider.getContentList(groupKey, contentKey, tags)
    }

    fun getEarliestContent(groupKey: String, contentKey: String): ContentItem? {
        return contentProvider.getEarliestContent(groupKey, contentKey)
    }

    fun getLatestContent(groupKey: String, contentKey: String): ContentItem? {
        return contentProvider.getLatestContent(groupKey, contentKey)
    }

    /**
     * Method for obtaining the necessary campaign by eventName
     * @param event            trigger event in code, e.g. app_start
     * @param params           map with additional params [key_name : value], e.g. ["from":"main_screen"]
     * @return                 Campaign or null
     */
    fun campaign(event: String, params: Map<String, Any>? = null): Campaign? {
        // Only when no campaign is found is the event checked against nativeElements; a found
        // campaign skips that check.
        val campaignImpression = campaignProvider.provideCampaign(event, params)
        if (campaignImpression == null) checkIsEventValid(event, params?.keys)

        // Default campaigns record their type in the user config through
        // onDefaultCampaignProvided.
        if (campaignImpression?.isDefaultCampaign == true) onDefaultCampaignProvided(campaignImpression.campaign.type)
        return campaignImpression?.campaign
    }

    /* Tracking events */

    fun trackAppLaunch() {
        analyticsTracker.trackAppLaunch()
    }

    fun trackSessionStart(params: Map<String, Any>? = null) {
        analyticsTracker.trackSessionStart(params)
    }

    fun trackSessionStop(params: Map<String, Any>? = null) {
        analyticsTracker.trackSessionStop(params)
    }

    fun trackCustomEvent(event: String, params: Map<String, Any>? = null) {
        analyticsTracker.trackCustomSessionEvent(event, params)
    }

    fun trackImpression(type: CampaignType, data: Map<String, Any>? = null) {
        // The impression is counted in CampaignsTracker before the analytics event, and that
        // happens even when trackCampaign finds no requested campaign and sends nothing.
        campaignsTracker.trackImpression(type)
        when (type) {
            CampaignType.INTERSTITIAL,
            CampaignType.REWARDED_VIDEO,
            CampaignType.BANNER -> {
                // For ad types the presence of the AD_UNIT_ID key picks the event: data containing
                // that key sends APPLOVIN_ADS_IMPRESSION, while null data or data without it sends
                // ADS_IMPRESSION.
                val event = if (data?.containsKey(ImpressionDataParam.AD_UNIT_ID.key) == true) {
                    CampaignEvent.APPLOVIN_ADS_IMPRESSION
                } else {
                    CampaignEvent.ADS_IMPRESSION
                }
                trackCampaign(event, type, data = data)
            }
            else -> trackCampaign(
                CampaignEvent.IMPRESSION,
                type,
                data = data
            )
        }
    }

    fun trackImpressionFail(type: CampaignType, reason: String) {
        // The reason is sent as the only data entry under the "reason" key.
        trackCampaign(CampaignEvent.IMPRESSION_FAIL, type, data = mapOf("reason" to reason))
    }

    fun trackClick(type: CampaignType) {
        campaignsTracker.trackClick(type)
        trackCampaign(CampaignEvent.CLICK, type)
    }

    fun trackPurchaseClick(type: CampaignType, productId: String) {
        campaignsTracker.trackProductClick(type, productId)
        // productId is passed as the child campaign id, so a child campaign matched by that
        // product gives the event its name.
        trackCampaign(CampaignEvent.CLICK, type, productId)
    }

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: Double, currency: String) {
        // The price is converted with toString, so 4.99 becomes "4.99" and 5.0 becomes "5.0".
        trackSubscriptionActivation(isTrial, productId, price.toString(), currency)
    }

    fun trackSubscriptionActivation(isTrial: Boolean, productId: String, price: String, currency: String) {
        val event = if (isTrial) {
            CampaignEvent.TRIAL_ACTIVATION
        } else {
            CampaignEvent.PAID_SUBSCRIPTION_ACTIVATION
        }
        // The campaign type is read before the purchase is recorded in CampaignsTracker and passed
        // to LtoCampaignManager.
        val typeBackup = campaignsTracker.getLastPresentedSubscriptionCampaignType()
        campaignsTracker.trackSubscriptionPurchase(productId)
        ltoCampaignManager.onProductPurchase(productId)
        // productId doubles as the child campaign id, and the price data goes along as a
        // ProductInfo.
        trackCampaign(
            event,
            typeBackup,
            productId,
            data = mapOf("product_info" to ProductInfo(productId, price, currency))
        )
    }

    fun trackInApp(productId: String, price: Double, currency: String) {
        trackInApp(productId, price.toString(), currency)
    }

    fun trackInApp(productId: String, price: String, currency: String) {
        // The child id is the product last clicked on that campaign type, not the purchased
        // productId.
        val typeBackup = campaignsTracker.getLastPresentedInAppCampaignType()
        trackCampaign(
            CampaignEvent.IN_APP,
            typeBackup,
            campaignsTracker.getClickedProductId(typeBackup),
            data = mapOf("product_info" to ProductInfo(productId, price, currency))
        )
        // The event is sent before the status moves to PURCHASED.
        saveInAppPurchase(productId)
    }

    fun trackExternalInApp(productId: String, price: String, currency: String) {
        // Skips the last-requested-campaign lookup and tracks the impression CampaignsTracker
        // keeps for external in-app purchases, with no child campaign naming.
        analyticsTracker.track(
            CampaignEvent.IN_APP,
            campaignsTracker.getExternalInAppImpression(),
            data = mapOf("product_info" to ProductInfo(productId, price, currency))
        )
        saveInAppPurchase(productId)
    }

    private fun saveInAppPurchase(productId: String) {
        // The setter pushes PURCHASED to storage, the provider, analytics and LtoCampaignManager
        // before the purchase itself is recorded.
        inAppStatus = InAppStatus.PURCHASED
        campaignsTracker.trackInAppPurchase(productId)
        ltoCampaignManager.onProductPurchase(productId)
    }

    private fun trackCampaign(
        event: CampaignEvent,
        campaignType: CampaignType,
        childCampaignId: String? = null,
        data: Map<String, Any>? = null
    ) {
        // If no campaign of this type has been requested, no event is sent.
        campaignsTracker.getLastRequestedCampaign(campaignType)?.let { campaignImpression ->
            val childCampaign = campaignImpression.childCampaign(childCampaignId)
            // When childCampaign finds no match for the id, including a null id, the parent
            // campaign's name is used.
            val name = childCampaign?.name ?: campaignImpression.campaign.name
            trackCampaignEvent(campaignImpression, event, name, data)

            // getShouldTrackChildCampaigns decides per event whether each child also gets its own
            // copy of the event.
            if (getShouldTrackChildCampaigns(event)) {
                trackChildCampaigns(campaignImpression, event, data)
            }
        }
    }

    private fun trackChildCampaigns(
        campaignImpression: CampaignImpression,
        event: CampaignEvent,
        data: Map<String, Any>? = null
    ) {
        // A null childCampaigns list sends nothing; each child gets the same event and data under
        // its own name.
        campaignImpression.childCampaigns?.forEach { child ->
            trackCampaignEvent(
                campaignImpression,
                event,
                child.name,
                data
            )
        }
    }

    private fun trackCampaignEvent(campaignImpression: CampaignImpression,
                                   event: CampaignEvent,
                                   name: String,
                                   data: Map<String, Any>? = null) {
        // The impression is rebuilt from the request context stored in CampaignImpression and then
        // relabelled with name through updateWithName.
        val impression = campaignsTracker
                .getLastImpression(
                        campaignImpression.campaign,
                        campaignImpression.isDefaultCampaign,
                        campaignImpression.eventName,
                        campaignImpression.parameters)
                .updateWithName(name)
        analyticsTracker.track(event, impression, data)
    }

    private fun init() {
        // SessionTracker is initialized before SessionCounter, which is created lazily through
        // authManager below and also uses it.
        SessionTracker.init(androidApp)
        val configApp = com.obnenor.gandalf.model.config.Application(androidApp, generalStorage, applicationName)
        val userId = userId ?: ClientIdProvider(generalStorage).clientId
        // The second User argument is true when the first installed version equals the current
        // one, as on a fresh install that has not been updated.
        val user = User(userId, configApp.firstInstalledVersion == configApp.version, generalStorage)
        // environment and turnOffGeoIP here read their persisted values through their getters.
        val client = NetworkClient(environment)
        config = GandalfConfig(androidApp, configApp, user, turnOffGeoIP)
        authManager = AuthorizationManager(client, generalStorage, config, sessionCounter)

        // The last server copy saved by backupContext is applied first, so it takes priority over
        // the bundled defaults.
        campaignsStorage.campaignsContext?.let {
            campaignProvider.setLimits(it.limits ?: Limits.empty())
            campaignProvider.setCampaigns(it.campaigns)
            ltoCampaignManager.setSpots(it.spots)
            nativeElements = it.nativeElements
            defaultProducts = it.defaultProducts ?: emptyList()
            contentProvider.setContent(it.content)
        }

        // The asset config always supplies the default campaigns and default content, but it fills
        // limits, spots, native elements, products and content only where the saved copy left them
        // empty.
        loadDefaultContext()?.let {
            campaignProvider.setDefaultCampaigns(it.campaigns ?: emptyList())
            if (campaignProvider.getLimits().isEmpty()) {
                campaignProvider.setLimits(it.limits ?: Limits.empty())
            }
            ltoCampaignManager.setDefaultContent(it.defaultContent ?: emptyList())
            if (ltoCampaignManager.getSpots().isEmpty()) {
                ltoCampaignManager.setSpots(it.spots)
            }
            if (nativeElements.isEmpty()) {
                nativeElements = it.nativeElements
            }
            if (defaultProducts.isEmpty()) {
                defaultProducts = it.defaultProducts ?: emptyList()
            }
            if (contentProvider.getContent() == null) {
                contentProvider.setContent(it.content)
            }
        }

        analyticsTracker = AnalyticsTracker(client, authManager, AnalyticsStorage(androidApp))
        campaignsLoader = CampaignsLoader(client, authManager, sessionCounter, user)
        // Each server load is saved in the background, then replaces campaigns, spots, products
        // and content. Limits are kept unless the new ones are non-null and non-empty, and native
        // elements are kept when the new map is empty.
        campaignsLoader.setOnCampaignsLoaded {
            backupContext(it)
            campaignProvider.setCampaigns(it.campaigns)
            val loadedLimits = it.limits
            if (loadedLimits != null && !loadedLimits.isEmpty()) campaignProvider.setLimits(loadedLimits)
            ltoCampaignManager.setSpots(it.spots)
            if (it.nativeElements.isNotEmpty()) {
                nativeElements = it.nativeElements
            }
            defaultProducts = it.defaultProducts ?: emptyList()
            contentProvider.setContent(it.content)
        }
    }

    private fun checkIsEventValid(event: String, params: Set<String>?) {
        // Valid means the event is a key and either params is null or its allowed list contains
        // every key. For example, with {"app_start": ["from"]}, params {from} passes, {from, x}
        // fails and an unknown event always fails; an empty key set passes because containsAll of
        // nothing is true.
        if (!(nativeElements.containsKey(event) &&
                        (params == null || nativeElements[event]?.containsAll(params) == true))) {
            analyticsTracker.trackInvalidNativeElement(event, params)
            Logger.logError("Invalid native element found event=$event params=$params")
        }
    }

    private fun loadDefaultContext(): CampaignsContext? {
        // A missing or unreadable asset yields null, and init then skips the default context.
        val content: String? = androidApp.assets.loadStringFromFile(defaultConfig)

        return if (content != null) {
            Gson().parseJsonString(content, CampaignsContext::class.java)
        } else null
    }

    private fun backupContext(data: CampaignsContext) {
        // The save runs on the io scheduler so disk writes stay off the main thread; the result is
        // discarded.
        Single.fromCallable { campaignsStorage.save(data) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    private fun onDefaultCampaignProvided(type: CampaignType) {
        // Stores the type's rawValue, not the enum, on the user config.
        config.user.addUsedDefaultCampaignType(type.rawValue)
    }

    private fun registerReceiver() {
        // Package broadcasts carry a "package:" data URI, and Android matches such intents only
        // against filters that name the scheme.
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
            addDataScheme("package")
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context == null || intent == null) return

                // For a "package:" URI the scheme-specific part is the package name itself.
                val packageName = intent.data?.encodedSchemeSpecificPart
                if (packageName == null) return

                Logger.log("New package added: $packageName")
                ltoCampaignManager.onNewPackageInstall(packageName)
            }
        }
        // Each session start creates a new receiver; the reference is kept so the session end can
        // unregister it.
        androidApp.registerReceiver(receiver, filter)
        packageAddedReceiver = receiver
    }

    /**
     * The reference is cleared whether or not unregistering succeeds; Android throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private fun unregisterReceiver() {
        packageAddedReceiver?.let { receiver ->
            try {
                androidApp.unregisterReceiver(receiver)
                packageAddedReceiver = null
            } catch (ex: IllegalArgumentException) {
                packageAddedReceiver = null
                Logger.logError("Error while unregister receiver", ex)
            }
        }
    }
}
