/*
 * Shows four pages (images, videos, saved, featured) in a ViewPager tied to a TabLayout, and this
 * fragment listens for tab selection. Each selection closes any open action mode, loads the chosen
 * page's media when it needs it, refreshes the activity's ads and logs an analytics event. The
 * cached page references and pendingRefresh are shared between selectTab and onActivityResult.
 * selectTab depends on pagerAdapter, which exists only after onViewCreated has run setupViewPager.
 */
package app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.adapters.TabPagerAdapter
import com.bravolin.wappstatussaver.AnalyticsHelper
import com.bravolin.wappstatussaver.R
import com.bravolin.wappstatussaver.ViewIds
import com.bravolin.wappstatussaver.activity.MainActivity
import com.bravolin.wappstatussaver.ui.ToolbarActionModeCallback
import com.google.android.material.tabs.TabLayout

class StatusTabsFragment : Fragment(), TabLayout.OnTabSelectedListener {

    private val requestCode = 1
    /**
     * Passed to both ImageFragment pages during setup, so it must be set before the view is
     * created, as newInstance does.
     */
    var whatsAppType = "WHATSAPP"
    var actionMode: ActionMode? = null
    private var pagerAdapter: TabPagerAdapter? = null
    private var imagesFragment: ImageFragment? = null
    /**
     * Set to null by an OK activity result, so the next video-tab selection fetches the page from
     * the adapter again.
     */
    private var videosFragment: ImageFragment? = null
    private var savedFragment: MediaGalleryFragment? = null
    /**
     * When true, the video page reloads even if its list already has items; the reload clears it.
     */
    private var pendingRefresh = false

    enum class MediaType { IMAGE, VIDEO }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wa, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        setupViewPager()
    }

    private fun initViews() {}

    private fun setupViewPager() {
        val manager = childFragmentManager
        pagerAdapter = TabPagerAdapter(manager)
        pagerAdapter?.apply {
            addFragment(ImageFragment.newInstance(MediaType.IMAGE, whatsAppType), getString(R.string.images))
            addFragment(ImageFragment.newInstance(MediaType.VIDEO, whatsAppType), getString(R.string.videos))
            addFragment((MediaGalleryFragment.Companion as MediaGalleryFragment.Companion).create(), getString(R.string.saved))
            addFragment((FeaturedFragment.Companion as FeaturedFragment.Companion).create(), getString(R.string.featured))
        }

        // A limit equal to the page count (4) keeps every page alive while the user moves between
        // tabs.
        requireView().findViewById<ViewPager>(ViewIds.viewPager).offscreenPageLimit = pagerAdapter!!.count
        requireView().findViewById<TabLayout>(ViewIds.tabLayout).setTabMode(TabLayout.MODE_SCROLLABLE)
        // The TabLayout builds its tabs from the page titles given to addFragment.
        requireView().findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(ViewIds.viewPager))
        requireView().findViewById<ViewPager>(ViewIds.viewPager).adapter = pagerAdapter
        requireView().findViewById<TabLayout>(ViewIds.tabLayout).addOnTabSelectedListener(this)
        requireView().findViewById<ViewPager>(ViewIds.viewPager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(requireView().findViewById<TabLayout>(ViewIds.tabLayout))
        )
        requireView().findViewById<ViewPager>(ViewIds.viewPager).currentItem = 0

        // Setting currentItem to the page already shown raises no selection callback, so the first
        // page is loaded explicitly after a 300 ms delay.
        Handler().postDelayed({ selectTab(0) }, 300)
    }

    /**
     * Clearing the field after finish lets the next startActionMode begin a fresh mode.
     */
    fun dismissActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    fun startActionMode(toolbarActionModeCallback: ToolbarActionModeCallback) {
        // The result is null when the host is not a MainActivity or the fragment is detached.
        actionMode = (activity as MainActivity?)?.startSupportActionMode(toolbarActionModeCallback)
    }

    // Loads the media of the selected tab when it has not been loaded yet
    private fun selectTab(switch_position: Int) {
        dismissActionMode()
        val fragment = pagerAdapter?.getItem(switch_position)
        when {
            // The images page reloads when its mediaList is null or empty; a non-empty list
            // returns early and keeps the loaded items.
            fragment is ImageFragment && switch_position == 0 -> {
                if (imagesFragment == null) imagesFragment =
                    pagerAdapter?.getItem(switch_position) as ImageFragment?
                if (imagesFragment?.mediaList?.isNotEmpty() == true) return else {
                    imagesFragment?.refreshMedia()
                }
            }

            fragment is ImageFragment && switch_position == 1 -> {
                if (videosFragment == null) videosFragment =
                    pagerAdapter!!.getItem(switch_position) as ImageFragment?
                if (videosFragment?.mediaList?.isNotEmpty() == true && !pendingRefresh) return else {
                    pendingRefresh = false
                    videosFragment?.refreshMedia()
                }
            }

            // The saved page reloads on every selection. The featured page (position 3) matches no
            // branch and is never reloaded here.
            fragment is MediaGalleryFragment -> {
                if (savedFragment == null) savedFragment =
                    pagerAdapter!!.getItem(switch_position) as MediaGalleryFragment?
                savedFragment?.reloadMedia()
            }
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab falls back to position 0, the images page.
        requireView().findViewById<ViewPager>(ViewIds.viewPager).currentItem = tab?.position ?: 0
        selectTab(tab?.position ?: 0)
        (activity as? MainActivity)?.refreshAds()
        // The event carries the tab text in upper case; a null tab logs "NULL". Failures are only
        // printed, so the tab switch still completes.
        try {
            AnalyticsHelper.getInstance(activity).logEvent(
                "home_tabs_click", "tabName", tab?.text.toString().uppercase()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request code 1 counts; the next video-tab selection fetches the
        // page again from the adapter and reloads its media.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            pendingRefresh = true
            videosFragment = null
        }
    }

    companion object Factory {
        fun newInstance(whatsAppType: String) = StatusTabsFragment().apply { this.whatsAppType = whatsAppType }
    }
}
