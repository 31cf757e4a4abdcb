// Stand-in for AdMob (com.google.android.gms.ads: AdView, AdRequest, AdSize, MobileAds), which is not
// served here: written for this project from its callers, not the library's code. An ad service is
// not rebuilt: this is a plain stand-in that lets the screens run. AdView is an empty FrameLayout,
// loadAd and MobileAds.initialize do nothing, and no ad is ever requested or shown.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null

    /** Does nothing: no ad is loaded. */
    fun loadAd(request: AdRequest) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** A banner size; here only the requested width in dp is kept. */
class AdSize private constructor(val width: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize = AdSize(width)
    }
}

object MobileAds {
    /** Does nothing: there is no ad service to start. */
    @JvmStatic
    fun initialize(context: Context) {}
}
