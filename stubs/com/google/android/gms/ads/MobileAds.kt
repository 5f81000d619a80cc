// Stand-in for Google Mobile Ads, which no registry here serves: no ad is fetched or drawn.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

open class AdError

class LoadAdError : AdError()

class AdRequest private constructor() {
    class Builder {
        /**
         * The extras are dropped here, while the real builder attaches them to the request.
         */
        fun addNetworkExtrasBundle(adapter: Class<*>, extras: Bundle) = this
        fun build() = AdRequest()
    }
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(e: AdError) {}
    open fun onAdDismissedFullScreenContent() {}
}

object MobileAds {
    /**
     * Calls the listener at once on the calling thread, while the real SDK answers later, once
     * initialization completes.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(InitializationStatus())
}

abstract class AdLoadCallback<T> {
    abstract fun onAdLoaded(ad: T)
    abstract fun onAdFailedToLoad(e: LoadAdError)
}

/** What the interstitial and rewarded stand-ins share: a load answers on the main thread, and a show runs
 *  its callbacks at once. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    protected fun present(reward: () -> Unit = {}) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        reward()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    protected companion object {
        fun <T> answer(adUnitId: String, ad: () -> T, callback: AdLoadCallback<T>) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isBlank()) callback.onAdFailedToLoad(LoadAdError()) else callback.onAdLoaded(ad())
            }
        }
    }
}
