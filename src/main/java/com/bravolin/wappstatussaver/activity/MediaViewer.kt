/*
 * Shows the status images passed in by the launching intent as a full-screen, swipeable pager, one
 * page per item, each with a floating menu to save, share, repost, set as wallpaper or delete.
 * setupViewPager reads the start position, type and list extras and builds MediaPagerAdapter over
 * them. Each page's save, share and repost buttons first request a full-screen ad from the app
 * controller's ad manager and run their action when the ad closes or fails. A delete returns the
 * page index as "pos" with RESULT_OK and finishes, as does completing a pull on the pull-down
 * layout.
 */
package com.bravolin.wappstatussaver.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bravolin.wappstatussaver.AnalyticsHelper
import com.bravolin.wappstatussaver.AppController
import com.bravolin.wappstatussaver.BaseAdActivity
import com.bravolin.wappstatussaver.MediaFileSaver
import com.bravolin.wappstatussaver.R
import com.bravolin.wappstatussaver.ViewIds
import com.bravolin.wappstatussaver.model.WAMediaModel
import com.bravolin.wappstatussaver.ui.AVLoadingIndicatorView
import com.bravolin.wappstatussaver.ui.PullDownLayout
import com.bravolin.wappstatussaver.ui.ViewPagerFixed
import com.github.chrisbanes.photoview.PhotoView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import ads.AdCallback
import app.util.ActivityTransitions
import app.util.ShareHelper
import app.util.ToastHelper
import androidx.documentfile.provider.DocumentFile
import java.io.File

class MediaViewer : BaseAdActivity() {
    /**
     * Start page index from the "extraPosition" extra, 0 when the extras or the key are absent.
     */
    private var position = 0
    /**
     * Replaced in setupViewPager by the "extraMediaList" extra, so it is null when that extra is
     * missing; the adapter's getCount dereferences its copy with !!.
     */
    private var mediaList: ArrayList<WAMediaModel>? = ArrayList()
    /**
     * Sent as the "WhatsAppType" parameter of every analytics event; empty when the extra is
     * absent.
     */
    private var whatsAppType = ""
    /**
     * Views already found, keyed by resource id, filled lazily by findViewByIdCached.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Runs the default back handling first, then applies the slide transition on finish.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ActivityTransitions.finishWithSlideTransition(this)
    }

    /**
     * setContentView must come first: both setup methods look views up in this layout, and a
     * lookup that finds nothing returns null without being cached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewpager)
        setupViewPager()
        setupPullDownLayout()
    }

    private fun setupPullDownLayout() {
        // Only a completed pull acts, and it finishes without the slide transition that back press
        // applies.
        findViewByIdCached<PullDownLayout>(ViewIds.pullDownLayout)!!.setCallback(object : PullDownLayout.Callback {
            override fun onPull(fraction: Float) {
            }

            override fun onPullCancel() {
            }

            override fun onPullComplete() {
                finish()
            }

            override fun onPullStart() {
            }
        })
    }

    private fun setupViewPager() {
        position = intent.extras?.getInt("extraPosition", 0) ?: 0
        whatsAppType = intent.extras?.getString("WhatsAppType", "") ?: ""
        @Suppress("UNCHECKED_CAST")
        mediaList = intent.extras?.get("extraMediaList") as ArrayList<WAMediaModel>?
        val adapter = MediaPagerAdapter(mediaList)
        findViewByIdCached<ViewPagerFixed>(ViewIds.viewPager)!!.adapter = adapter
        // Keeps every page alive, e.g. 5 items keep all 5 pages built, so instantiateItem runs
        // once per page instead of again on each swipe.
        findViewByIdCached<ViewPagerFixed>(ViewIds.viewPager)!!.offscreenPageLimit = mediaList?.size ?: 0
        findViewByIdCached<ViewPagerFixed>(ViewIds.viewPager)!!.clipToPadding = false
        // The listener is added after this jump, so moving to the start page does not call
        // refreshAds.
        findViewByIdCached<ViewPagerFixed>(ViewIds.viewPager)!!.setCurrentItem(position)
        findViewByIdCached<ViewPagerFixed>(ViewIds.viewPager)!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                refreshAds()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * items only drives getCount; pages read their model from mediaList, which setupViewPager
     * passes in as the same list.
     */
    private inner class MediaPagerAdapter(private var items: List<WAMediaModel>?) : PagerAdapter() {
        override fun instantiateItem(
            container: ViewGroup,
            position: Int
        ): Any {
            val layoutInflater = LayoutInflater.from(this@MediaViewer)
            val view: View = layoutInflater.inflate(R.layout.activity_image_viewer, container, false)
            // position here is the page index parameter, which hides the activity's start-position
            // field for the rest of this method.
            val wamedia = mediaList?.get(position)
            val photoView = view.findViewById<PhotoView>(R.id.photo)
            val fabMenu = view.findViewById<FloatingActionMenu>(R.id.menu)
            val fabSave = view.findViewById<FloatingActionButton>(R.id.fabSave)
            val fabSetWallpaper = view.findViewById<FloatingActionButton>(R.id.fabSetWallpaper)
            val fabRePost = view.findViewById<FloatingActionButton>(R.id.fabRePost)
            val fabShare = view.findViewById<FloatingActionButton>(R.id.fabShare)
            val fabDelete = view.findViewById<FloatingActionButton>(R.id.fabDelete)
            // This page's own ad progress views, which its buttons show.
            val progressLayout = view.findViewById<LinearLayout>(R.id.lnProgressViewAds)
            val adIndicator = view.findViewById<AVLoadingIndicatorView>(R.id.avIndicator)
            // Glide loads the item's file path into the zoomable PhotoView.
            Glide.with(this@MediaViewer).load(wamedia?.path).into(photoView)

            // Hide set wallpaper button on Android 11+ (SDK 30+)
            fabSetWallpaper.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) View.GONE else View.VISIBLE

            // Each button logs its event and closes the menu before any ad or action runs.
            fabSave.setOnClickListener {
                AnalyticsHelper.getInstance(this@MediaViewer).logEvent("image_save", "WhatsAppType", getWhatsAppType())
                collapseMenu(fabMenu)
                try {
                    val appController = AppController.getAppController()
                    // The action runs once the ad closes or fails; a null controller or ad manager
                    // does nothing.
                    appController?.adManager?.showFullAd(
                        this@MediaViewer,
                        object : AdCallback {
                            override fun onAdClosed() {
                                val saver = MediaFileSaver(this@MediaViewer)
                                // Reads the same page index through getMediaList, giving the
                                // element also captured as wamedia.
                                val mediaModel = getMediaList()?.get(position)
                                saver.saveStatus(this@MediaViewer, mediaModel?.path)
                                showToast("Image Saved to Gallery :)")
                            }

                            // Delegating here makes the save run whether or not the ad could be
                            // shown.
                            override fun onAdFailed() = onAdClosed()
                        },
                        progressLayout,
                        adIndicator
                    )
                } catch (e: Exception) {
                    // Exceptions thrown while requesting the ad are printed and the tap has no
                    // further effect.
                    e.printStackTrace()
                }
            }
            fabShare.setOnClickListener {
                AnalyticsHelper.getInstance(this@MediaViewer).logEvent("image_share", "WhatsAppType", getWhatsAppType())
                collapseMenu(fabMenu)
                try {
                    val appController = AppController.getAppController()
                    appController?.adManager?.showFullAd(
                        this@MediaViewer,
                        object : AdCallback {
                            override fun onAdClosed() {
                                ShareHelper.shareMedia(this@MediaViewer, wamedia, "image/*", "", "", "")
                            }

                            override fun onAdFailed() = onAdClosed()
                        },
                        progressLayout,
                        adIndicator
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Only logs the event and closes the menu; no wallpaper is set here.
            fabSetWallpaper.setOnClickListener {
                AnalyticsHelper.getInstance(this@MediaViewer).logEvent("image_set_wall", "WhatsAppType", getWhatsAppType())
                collapseMenu(fabMenu)
            }
            // Same flow as share, but passes "com.whatsapp" as the target package and has no
            // surrounding try.
            fabRePost.setOnClickListener {
                AnalyticsHelper.getInstance(this@MediaViewer).logEvent("image_repost", "WhatsAppType", getWhatsAppType())
                collapseMenu(fabMenu)
                val appController = AppController.getAppController()
                appController?.adManager?.showFullAd(
                    this@MediaViewer,
                    object : AdCallback {
                        override fun onAdClosed() {
                            ShareHelper.shareMedia(this@MediaViewer, wamedia, "image/*", "", "", "com.whatsapp")
                        }

                        override fun onAdFailed() = onAdClosed()
                    },
                    progressLayout,
                    adIndicator
                )
            }
            fabDelete.setOnClickListener {
                collapseMenu(fabMenu)
                // For isApi30 items the document behind the uri is deleted; the
                // uri must be non-null or the !! throws.
                if (wamedia != null && wamedia.isApi30) {
                    val holder = DocumentFile.fromSingleUri(this@MediaViewer, wamedia.uri!!)
                    holder?.delete()
                    // The caller receives the deleted page's index under "pos".
                    val resultIntent = Intent()
                    resultIntent.putExtra("pos", position)
                    setResult(RESULT_OK, resultIntent)
                    finish()
                    showToast("Image Deleted")
                } else {
                    // Items without isApi30 are deleted through their file path; deleteMediaFile
                    // sets the result and finishes.
                    deleteMediaFile(File(wamedia?.path), position)
                }
            }

            container.addView(view)
            return view
        }

        /**
         * Closes with animation only when the menu is open; a null menu is ignored.
         */
        private fun collapseMenu(fabMenu: FloatingActionMenu?) {
            fabMenu?.takeIf { it.isOpened }?.close(true)
        }

        /**
         * With the offscreen limit equal to the list size, pages are rarely destroyed, but any
         * that are get removed from the container here.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return items!!.size
        }

        /**
         * Identity comparison works because instantiateItem returns the inflated page view itself
         * as the key object.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    /**
     * The toast appears only if the file existed, but the "pos" result and finish happen in every
     * case, so the caller is told to drop the page even when nothing was on disk.
     */
    fun deleteMediaFile(file: File, position: Int) {
        if (file.exists()) {
            file.delete()
            showToast("Image Deleted")
        }
        val resultIntent = Intent()
        resultIntent.putExtra("pos", position)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * getOrPut is inline, so the return null inside the lambda exits this whole function: a
     * missing id is not stored and is looked up again next call. The cast is unchecked, so T must
     * match the view's real type.
     */
    fun <T : View> findViewByIdCached(id: Int): T? {
        @Suppress("UNCHECKED_CAST")
        return viewCache.getOrPut(id) {
            findViewById<T>(id) ?: return null
        } as T?
    }

    /**
     * Lets the adapter's ad callbacks read the current list.
     */
    fun getMediaList(): ArrayList<WAMediaModel>? {
        return mediaList
    }

    /**
     * Read by each button listener when logging analytics.
     */
    fun getWhatsAppType(): String {
        return whatsAppType
    }

    /**
     * Routes every message in this screen through ToastHelper with this activity as context.
     */
    fun showToast(message: String) {
        ToastHelper.showToast(this, message)
    }
}
