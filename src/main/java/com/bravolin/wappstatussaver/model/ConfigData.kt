/*
 * Holds a configuration that Gson fills from JSON and that Android can pass between components as
 * a Parcelable. Each property maps a snake_case JSON key through @SerializedName, and @Expose
 * marks it for serializers that only handle exposed fields. Gson builds the object through the
 * no-arg constructor, so a key missing from the JSON keeps the initializer's value. writeToParcel
 * and the protected Parcel constructor are a matched pair: the first writes the scalar values and
 * then the seven lists, and the second reads them back in exactly that order.
 */
package com.bravolin.wappstatussaver.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The primary constructor takes no arguments, which lets Gson create instances and keep the
 * property defaults. The Parcel constructor also delegates to it, so the list properties exist
 * before they are filled.
 */
class ConfigData() : Parcelable {

    /*******
     * Toggle section
     ******************/
    @Expose
    @SerializedName("is_show_ad")
    var isShowAd: Boolean? = true

    @Expose
    @SerializedName("is_show_admob_banner")
    var isShowAdmobBanner: Boolean? = false

    @Expose
    @SerializedName("is_show_admob_full_ad")
    var isShowAdmobFullAd: Boolean? = false

    @Expose
    @SerializedName("is_show_admob_app_open_ad")
    var isShowAdmobAppOpenAd: Boolean? = false

    @Expose
    @SerializedName("is_show_admob_native_ad")
    var isShowAdmobNativeAd: Boolean? = false

    @Expose
    @SerializedName("is_show_fb_banner")
    var isShowFbBanner: Boolean? = false

    @Expose
    @SerializedName("is_show_fb_full_ad")
    var isShowFbFullAd: Boolean? = false

    @Expose
    @SerializedName("is_update_app")
    var isUpdateApp: Boolean? = false

    @Expose
    @SerializedName("is_force_update_app")
    var isForceUpdateApp: Boolean? = false

    @Expose
    @SerializedName("in_app_update_mode")
    var inAppUpdateMode: Int? = -1

    @Expose
    @SerializedName("is_show_web_ads")
    var isShowWebAds: Boolean? = true

    @Expose
    @SerializedName("web_ad_menu_media")
    var webAdMenuMedia: String? = ""

    @Expose
    @SerializedName("web_ad_menu_url")
    var webAdMenuUrl: String? = ""

    @Expose
    @SerializedName("first_ad_show_time")
    var firstAdShowTime: Double? = 0.1

    @Expose
    @SerializedName("first_app_open_ad_show_time")
    var firstAppOpenAdShowTime: Double? = 0.1

    @Expose
    @SerializedName("app_version")
    var appVersion: String? = "1.6"

    @Expose
    @SerializedName("update_title")
    var updateTitle: String? = ""

    @Expose
    @SerializedName("update_description")
    var updateDescription: String? = ""

    @Expose
    @SerializedName("ads_duration")
    var adsDuration: Double? = 50000.0

    @Expose
    @SerializedName("update_dialog_duration")
    var updateDialogDurationInDay: Int? = 1

    @Expose
    @SerializedName("ads_progress_duration")
    var adsProgressDuration: Int? = 1000

    @Expose
    @SerializedName("is_refresh_ads_on_tab_change")
    var isRefreshAdsOnTabChange: Boolean? = false


    /**
     * When this list is parcelled, each element is written with writeValue, so WebAdsUrl must be a
     * type that Parcel can write and read back. On reading, the elements are restored with
     * WebAdsUrl's class loader.
     */
    @Expose
    @SerializedName("web_ads_urls")
    var webAdsUrls: ArrayList<WebAdsUrl>? = arrayListOf()

    @Expose
    @SerializedName("ad_mob_interstitial_ids")
    var adMobInterstitialIds: ArrayList<String>? = arrayListOf()

    @Expose
    @SerializedName("ad_mob_banner_ids")
    var adMobBannerIds: ArrayList<String>? = arrayListOf()

    @Expose
    @SerializedName("ad_mob_app_open_ids")
    var adMobAppOpenIds: ArrayList<String>? = arrayListOf()

    @Expose
    @SerializedName("ad_mob_medium_rectangle_ids")
    var adMobMediumRectangleIds: ArrayList<String>? = arrayListOf()


    @Expose
    @SerializedName("fb_interstitial_ids")
    var fbInterstitialIds: ArrayList<String>? = arrayListOf()

    @Expose
    @SerializedName("fb_banner_ids")
    var fbBannerIds: ArrayList<String>? = arrayListOf()


    /**
     * Returns 0 because nothing written here is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel keeps no field names, only position. Each writeValue records a type tag with the
     * value, so a null Boolean, Int, Double or String comes back as null rather than as a default.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(isShowAd)
        dest.writeValue(isShowAdmobBanner)
        dest.writeValue(isShowAdmobFullAd)
        dest.writeValue(isShowAdmobAppOpenAd)
        dest.writeValue(isShowAdmobNativeAd)
        dest.writeValue(isShowFbBanner)
        dest.writeValue(isShowFbFullAd)
        dest.writeValue(isUpdateApp)
        dest.writeValue(isForceUpdateApp)
        dest.writeValue(inAppUpdateMode)
        dest.writeValue(isShowWebAds)
        dest.writeValue(webAdMenuMedia)
        dest.writeValue(webAdMenuUrl)
        dest.writeValue(firstAdShowTime)
        dest.writeValue(firstAppOpenAdShowTime)
        dest.writeValue(appVersion)
        dest.writeValue(updateTitle)
        dest.writeValue(updateDescription)
        dest.writeValue(adsDuration)
        dest.writeValue(updateDialogDurationInDay)
        dest.writeValue(adsProgressDuration)
        dest.writeValue(isRefreshAdsOnTabChange)

        // Each list must be non-null at this point, because the cast to the non-null List<*>
        // throws on null. The seven lists follow the scalars, in the same order the constructor
        // reads them.
        dest.writeList(webAdsUrls as List<*>)
        dest.writeList(adMobInterstitialIds as List<*>)
        dest.writeList(adMobBannerIds as List<*>)
        dest.writeList(adMobAppOpenIds as List<*>)
        dest.writeList(adMobMediumRectangleIds as List<*>)
        dest.writeList(fbInterstitialIds as List<*>)
        dest.writeList(fbBannerIds as List<*>)
    }

    /**
     * Naming the companion object CREATOR exposes it as the static CREATOR field that Android
     * looks up to rebuild parcelled instances.
     */
    companion object CREATOR : Parcelable.Creator<ConfigData> {
        override fun createFromParcel(parcel: Parcel): ConfigData {
            return ConfigData(parcel)
        }

        /**
         * Returns an array of nulls of the requested size for Android to fill, for example 3 gives
         * [null, null, null].
         */
        override fun newArray(size: Int): Array<ConfigData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * this() runs first, so every list property starts as a fresh empty ArrayList. readList then
     * appends the parcelled elements into those lists instead of replacing them.
     */
    protected constructor(parcel: Parcel) : this() {
        // These reads must mirror writeToParcel one for one. For example, if inAppUpdateMode were
        // read one step early, it would receive the Boolean written for isForceUpdateApp, and the
        // cast to Int? would throw ClassCastException.
        isShowAd = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        isShowAdmobBanner = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        isShowAdmobFullAd = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        isShowAdmobAppOpenAd = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        isShowAdmobNativeAd = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        isShowFbBanner = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        isShowFbFullAd = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        isUpdateApp = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        isForceUpdateApp = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        inAppUpdateMode = parcel.readValue(Int::class.java.classLoader) as Int?
        isShowWebAds = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        webAdMenuMedia = parcel.readValue(String::class.java.classLoader) as String?
        webAdMenuUrl = parcel.readValue(String::class.java.classLoader) as String?
        firstAdShowTime = parcel.readValue(Double::class.java.classLoader) as Double?
        firstAppOpenAdShowTime = parcel.readValue(Double::class.java.classLoader) as Double?
        appVersion = parcel.readValue(String::class.java.classLoader) as String?
        updateTitle = parcel.readValue(String::class.java.classLoader) as String?
        updateDescription = parcel.readValue(String::class
            .java.classLoader) as String?
        adsDuration = parcel.readValue(Double::class.java.classLoader) as Double?
        updateDialogDurationInDay = parcel.readValue(Int::class.java.classLoader) as Int?
        adsProgressDuration = parcel.readValue(Int::class.java.classLoader) as Int?
        isRefreshAdsOnTabChange = parcel.readValue(Boolean::class.java.classLoader) as Boolean?

        parcel.readList(webAdsUrls!!, WebAdsUrl::class.java.classLoader)
        // The string lists come after webAdsUrls, matching the write order. Reading any of them
        // out of turn would put elements into the wrong list.
        parcel.readList(adMobInterstitialIds!!, String::class.java.classLoader)
        parcel.readList(adMobBannerIds!!, String::class.java.classLoader)
        parcel.readList(adMobAppOpenIds!!, String::class.java.classLoader)
        parcel.readList(adMobMediumRectangleIds!!, String::class.java.classLoader)
        parcel.readList(fbInterstitialIds!!, String::class.java.classLoader)
        // This is the final read and matches the final writeList. Any property added later has to
        // be appended at the same point in both methods.
        parcel.readList(fbBannerIds!!, String::class.java.classLoader)
    }
}
