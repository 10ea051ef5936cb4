/*
 * MainActivity is the app's main screen, hosting the status tabs, the navigation drawer, the
 * action bar menu, the rate prompt, the update check and the remove-ads purchase. onCreate loads
 * the cached ConfigData into config first, because the update check, the menu's web ad and
 * markAdsRemoved all read it. It then puts up the StatusTabsFragment for whichever WhatsApp
 * package is installed, and drawer taps swap that fragment or open other screens. The billing
 * callbacks and the remove-ads dialog both end in markAdsRemoved, which saves the purchase flag
 * and turns ads off in the saved config.
 */
package com.bravolin.wappstatussaver.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import hotchemi.android.rate.AppRate
import hotchemi.android.rate.OnClickButtonListener
import billing.BillingManager
import billing.PurchaseDetails
import com.bumptech.glide.Glide
import com.bravolin.wappstatussaver.AnalyticsHelper
import com.bravolin.wappstatussaver.BaseAdActivity
import com.bravolin.wappstatussaver.R
import com.bravolin.wappstatussaver.ViewIds
import com.bravolin.wappstatussaver.model.ConfigData
import com.bravolin.wappstatussaver.updatemanager.UpdateManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import app.fragments.StatusTabsFragment
import app.util.ActivityTransitions
import app.util.PreferencesHelper
import app.util.ShareHelper
import util.TimeConstants
import app.util.ToastHelper

/**
 * Besides being an activity, it listens for taps on the drawer's items, and setupNavigationDrawer
 * registers it for them.
 */
class MainActivity : BaseAdActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to true only by the billing callback for restored purchases; nothing in this class reads
     * it.
     */
    private var purchased = false

    /** In-app billing manager instance. */
    private var billingProcessor: BillingManager? = null

    /** TextView displaying the app version in the navigation drawer header. */
    private lateinit var versionText: TextView

    /** Manager responsible for checking and prompting app updates. */
    private var updateManager: UpdateManager? = null

    /** Cached app configuration. */
    private var config: ConfigData? = null

    /** Simple cache for view lookups by their resource ID to reduce findViewById() overhead. */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /** Product id of the remove-ads purchase. */
    private val removeAdsProductId = "remove_ads"

    /**
     * Callbacks from the billing manager.
     */
    private val billingListener: BillingManager.BillingHandler = object : BillingManager.BillingHandler {

        // Nothing happens when billing finishes setting up; purchase state is read later through
        // isPurchased when the dialog opens.
        override fun onInitialized() {}

        override fun onPurchasesRestored() {
            purchased = true
        }

        /** Called after a product is purchased. */
        override fun onProductPurchased(productId: String, details: PurchaseDetails?) {
            // Ads are marked removed whatever productId arrives, so any purchased product switches
            // ads off.
            markAdsRemoved()
        }

        /** Called when billing encounters an error during an operation. */
        override fun onBillingError(errorCode: Int, error: Throwable?) {
            // Error code 102 retries the purchase
            if (errorCode == 102) {
                // Any exception from the retried purchase is dropped here, so a failed retry shows
                // no error apart from initiatePurchase's own toasts.
                try {
                    initiatePurchase()
                } catch (ex: Exception) {
                }
            }
        }
    }

    /** Marks ads as removed after a purchase or when the product is already purchased. */
    private fun markAdsRemoved() {
        // The flag is stored twice, as its own preference and as isShowAd inside the saved config.
        // When config is null only the preference and the analytics event take effect.
        AnalyticsHelper.getInstance(this).logEvent("add_to_paid")
        PreferencesHelper.putBoolean(this, "isRemoveAdsPurchase", true)
        config?.isShowAd = false
        PreferencesHelper.saveConfigData(config, this)
    }

    /** Initializes the billing manager with the licence key. */
    private fun initBilling() {
        // Only a toast is shown here; the manager is still built below, so billingProcessor is
        // non-null after onCreate even without a store.
        if (!BillingManager.isServiceAvailable(this)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play")
        }

        billingProcessor = BillingManager(this, getString(R.string.licence_key), "null", billingListener)
    }

    /** Checks if a package is installed on the device using its package name. */
    private fun isPckgExists(pckgName: String): Boolean {
        // Used to choose which WhatsApp variant to show. Any installed package with that name
        // counts, and only NameNotFoundException is treated as "not installed".
        return try {
            packageManager.getPackageInfo(pckgName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** Starts the update manager once the configured number of days since the last update prompt has passed. */
    private fun checkForUpdates() {
        // 0 is the default when no time is stored, so the prompt window counts as having passed
        // long ago.
        val lastUpdateShowTime = PreferencesHelper.getLong(this, "lastUpdateAdShowTime", 0L)
        val current = System.currentTimeMillis()
        // The wait is the config's day count (1 when config is null) times
        // TimeConstants.maxAgeMillis. Example: with updateDialogDurationInDay 3 and a stored time
        // T, the prompt is due only once now > T + 3 * maxAgeMillis.
        val isShowUpdate = current > lastUpdateShowTime + (config?.updateDialogDurationInDay ?: 1) * TimeConstants.maxAgeMillis
        // A null config or null mode becomes -1, which fails the check, so updates start only for
        // a configured mode of 0 or more that is due.
        if ((config?.inAppUpdateMode ?: -1) > -1 && isShowUpdate) {
            // The manager is started at once and kept in updateManager.
            updateManager = UpdateManager.with(this)
                .mode(config?.inAppUpdateMode!!)
                .also { it?.start() }
        }
    }

    /** Sets up the navigation drawer and toolbar in the main layout. */
    private fun setupNavigationDrawer() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this, drawer,
            toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        drawer.addDrawerListener(toggle)
        // Syncs the toggle's toolbar icon with the drawer's current open or closed state.
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.navigationView)
        navigationView.setNavigationItemSelectedListener(this)

        val headerView = navigationView.getHeaderView(0)
        val padding = ShareHelper.dpToPx(this, 16)
        // The header's top padding is set to the status bar height so its content sits below the
        // status bar. The other sides get 16 dp, converted to pixels.
        headerView.setPadding(padding, ShareHelper.getStatusBarHeight(this), padding, padding)
        versionText = headerView.findViewById<View>(R.id.tvVersion) as TextView
        versionText.text = "Version: 2.3"
    }

    /** Opens the web ad URL in a Custom Tab. */
    private fun openWebAd(view: View) {
        try {
            // The event records the media address as banner_url, not the page that gets opened.
            AnalyticsHelper.getInstance(this).logEvent(
                "menu_web_ad_click",
                "banner_url", config?.webAdMenuMedia
            )
            val builder = CustomTabsIntent.Builder()
                .setStartAnimations(this, R.anim.slide_up, R.anim.hold)
                .setExitAnimations(this, R.anim.hold, R.anim.slide_down)
                .setToolbarColor(Color.parseColor("#004d40"))
                .enableUrlBarHiding()
            val customTabsIntent = builder.build()
            // Any exception from building or launching the tab is caught below and ignored, so a
            // failed launch does nothing visible.
            customTabsIntent.launchUrl(this, Uri.parse(config?.webAdMenuUrl))
        } catch (ex: Exception) {
            return
        }
    }

    /** Dismisses an alert dialog on user action. */
    private fun dismissDialog(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    /**
     * Configures and starts the rating prompt.
     */
    private fun setupRatePrompt() {
        // With these settings the rate dialog qualifies once the app has been launched at least 5
        // times, with no minimum install age. After "later" it waits 10 days before asking again.
        // monitor() records this launch, so it runs before the check on the next line.
        AppRate.with(this)
            .setInstallDays(0)
            .setLaunchTimes(5)
            .setRemindInterval(10)
            .setShowLaterButton(true)
            .setDebug(false)
            .setOnClickButtonListener(LogCallback())
            .monitor()
        AppRate.showRateDialogIfMeetsConditions(this)
    }

    fun showToast(s: String) {
        ToastHelper.showToast(context = this, string = s)
    }

    /**
     * Called from the confirm button of the remove-ads dialog and again from the billing error
     * callback. If billingProcessor is null, the !! throws, and the catch shows the same "not
     * supported" toast.
     */
    fun initiatePurchase() {
        try {
            if (!BillingManager.isServiceAvailable(this)) {
                showToast("Your device don't have app store.")
            } else if (!billingProcessor!!.isPurchaseSupported()) {
                showToast("Your device don't have supported the purchase.")
            } else {
                billingProcessor?.purchase(this, removeAdsProductId)
            }
        } catch (e: Exception) {
            showToast("Your device don't have supported the purchase.")
        }
    }

    /** Shows a dialog to confirm and initiate remove ads purchase. */
    private fun showRemoveAdsDialog() {
        // Without the billing service only a blocking error dialog is shown, and no purchase is
        // tried.
        if (!BillingManager.isServiceAvailable(this)) {
            val dialog = MaterialAlertDialogBuilder(this)
                .setTitle("Error")
                .setMessage("You cannot Purchase this because you are using an Older version of Google PlayStore/Services... \nPlease upgrade Google Play Store / Services to the Latest Version")
                .setPositiveButton("Okay", null)
                .setCancelable(false)
                .create()
            dialog.show()
            return
        }
        // Returns with no feedback if billing was never set up.
        val processor = billingProcessor ?: return
        when {
            // When the product is already owned, a thank-you dialog is shown and markAdsRemoved
            // runs again. That logs the analytics event again on each visit.
            processor.isPurchased(removeAdsProductId) -> {
                val alertBuilder = MaterialAlertDialogBuilder(this)
                alertBuilder.setMessage("You have already Removed Ads :) \nThanks!")
                alertBuilder.setPositiveButton("Okay", null)
                alertBuilder.create().show()
                markAdsRemoved()
            }
            // This is the exact negation of the first branch, so exactly one of the two runs.
            !processor.isPurchased(removeAdsProductId) -> {
                val view = View.inflate(this, R.layout.dialog_remove_ads, null)
                val alertDialog = MaterialAlertDialogBuilder(this)
                alertDialog.setView(view)
                alertDialog.setCancelable(false)
                // Cancel does nothing, and the dialog cannot be dismissed by tapping outside it.
                alertDialog.setPositiveButton("Remove Ads") { di, i -> onRemoveAdsConfirmed(di, i) }
                alertDialog.setNegativeButton("Cancel", null)
                alertDialog.create().show()
            }
        }
    }

    private fun onRemoveAdsConfirmed(di: DialogInterface, i: Int) {
        if (billingProcessor == null) {
            return
        }

        // The purchase flow is started before the dialog is closed.
        initiatePurchase()
        di.dismiss()
    }

    private fun ensureStatusDirectory() {
        // Checked on each create, so the folder is created (with its parents) only when it is not
        // already a directory.
        if (!ShareHelper.publicStatusDirectory.isDirectory) {
            ShareHelper.publicStatusDirectory.mkdirs()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must stay ahead of setupNavigationDrawer, checkForUpdates and menu creation, which read
        // config.
        config = PreferencesHelper.getConfigData(this)

        setupRatePrompt()
        setupNavigationDrawer()
        ensureStatusDirectory()
        title = getString(R.string.whatsapp_status)

        // On recreation the fragment manager restores the previous fragment, so the replace here
        // runs only on first creation. This avoids stacking a second fragment.
        if (savedInstanceState == null) {
            val navView = findCachedView(ViewIds.navigationView) as NavigationView
            navView.menu.getItem(0).isChecked = true
            // Regular WhatsApp takes priority over Business. If neither is installed no fragment
            // is added, and the frame stays empty.
            val fragment: StatusTabsFragment? = when {
                isPckgExists("com.whatsapp") -> {
                    StatusTabsFragment.Factory.newInstance("WHATSAPP")
                }
                isPckgExists("com.whatsapp.w4b") -> {
                    StatusTabsFragment.Factory.newInstance("WHATSAPP_BUSINESS")
                }
                else -> null
            }
            val fm = supportFragmentManager
            fragment?.let { fm.beginTransaction().replace(R.id.framelayout, it).commit() }
        }

        initBilling()
        checkForUpdates()
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        val webAdItem = menu.findItem(R.id.action_qlite)
        val webAdView = webAdItem.actionView

        // A null config gives a null URL, which counts as blank, so the item is hidden.
        webAdItem.isVisible = !config?.webAdMenuUrl.isNullOrBlank()

        val bannerView: AppCompatImageView? = webAdView?.findViewById(R.id.imgMedia)
        // The image is gated on the page URL but loads webAdMenuMedia as a GIF.
        if (!config?.webAdMenuUrl.isNullOrBlank() && bannerView != null)
            Glide.with(this)
                .asGif().load(config?.webAdMenuMedia)
                .into(bannerView)

        // The click listener is attached even when the item is hidden.
        webAdView?.setOnClickListener { view ->
            openWebAd(view)
        }

        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Returned to the NavigationView, which marks the tapped item selected when it is true.
        var selected = true
        when (item.itemId) {
            R.id.nav_saved -> {
                // Opens the saved-statuses screen on top of this one, and the tapped item is still
                // reported as selected.
                ActivityTransitions.startActivityWithTransition(
                    this,
                    Intent(this, SavedActivity::class.java),
                    true
                )
            }

            R.id.nav_whatsapp -> {
                title = getString(R.string.whatsapp_status)
                val fragment: StatusTabsFragment? =
                    StatusTabsFragment.Factory.newInstance("WHATSAPP")
                val fm = supportFragmentManager
                // Replaces the frame's contents even if the WhatsApp tabs are already showing,
                // creating a fresh fragment.
                fragment?.let { fm.beginTransaction().replace(R.id.framelayout, it).commit() }
                AnalyticsHelper.getInstance(this).logEvent("whatsapp")
            }

            R.id.nav_business -> {
                title = getString(R.string.business_whatsapp)
                AnalyticsHelper.getInstance(this).logEvent("b_whatsapp")
                // Unlike the WhatsApp item, this one checks first that Business is installed
                // before swapping fragments.
                if (isPckgExists("com.whatsapp.w4b")) {
                    val fragment: StatusTabsFragment? =
                        StatusTabsFragment.Factory.newInstance("WHATSAPP_BUSINESS")
                    val fm = supportFragmentManager
                    fragment?.let { fm.beginTransaction().replace(R.id.framelayout, it).commit() }
                } else {
                    // The selection is cleared (and not marked again by the NavigationView) and
                    // the current fragment is kept when Business is not installed.
                    item.isChecked = false
                    selected = false
                    showToast("Business Whatsapp Not Installed")
                }
            }

            R.id.menu_remove_ads -> {
                AnalyticsHelper.getInstance(this).logEvent("remove_ads")
                // The returned true leaves this item marked as checked in the drawer while the
                // dialog is open.
                showRemoveAdsDialog()
            }

            else -> AppRate.with(this).showRateDialog(this)
        }

        // The drawer closes after every item, including the failed Business case.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return selected
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        /** Handles all action bar menu button clicks. */
        when (item.itemId) {
            R.id.action_help -> {
                val alertDialogBuilder = AlertDialog.Builder(this)
                // Shows the tut layout in a plain AlertDialog whose Ok button only dismisses it.
                val view0 = LayoutInflater.from(this).inflate(R.layout.tut, null)
                alertDialogBuilder.setView(view0)
                alertDialogBuilder.setPositiveButton("Ok!") { di, i ->
                    dismissDialog(
                        di,
                        i
                    )
                }
                alertDialogBuilder.create().show()
            }

            R.id.action_share -> {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                val shareBody =
                    "I found this Awesome App 'Status Saver for WhatsApp' which helps you in Saving all the WhatsApp Statuses ..! \nhttps://play.google.com/store/apps/details?id=com.bravolin.wappstatussaver"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Status Saver App")
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(sharingIntent, "Share Via"))
                // Only sharing reports the click as handled itself; help falls through to super
                // after its dialog is shown.
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun findCachedView(resId: Int): View? {
        // getOrPut stores a view only when findViewById finds one. The inner return null leaves
        // the map untouched, so a missing ID is looked up again on each call. Example: the first
        // call for navigationView caches it, and later calls skip the lookup.
        return viewCache.getOrPut(resId) { findViewById(resId) ?: return null }
    }

    override fun onDestroy() {
        // Billing is released before the activity's own teardown.
        billingProcessor?.release()
        super.onDestroy()
    }

    /** Logs each button the rating prompt reports. */
    internal class LogCallback : OnClickButtonListener {
        /**
         * Logs the button code the rate library passes, tagged with the activity's class name.
         */
        override fun onClickButton(log: Int) {
            Log.d(
                MainActivity::class.java.name,
                log.toString()
            )
        }
    }

    companion object {
        const val NO_REQUEST = 0
    }
}
