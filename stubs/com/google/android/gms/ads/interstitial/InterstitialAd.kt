// Stand-in for Google Mobile Ads, which no registry here serves: nothing is fetched or drawn.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

class InterstitialAd private constructor() : FullScreenAd() {
    fun show(activity: Activity) = present()

    companion object {
        // Ignores the context and the request, which the real SDK uses to fetch an ad.
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            answer(adUnitId, ::InterstitialAd, callback)
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
