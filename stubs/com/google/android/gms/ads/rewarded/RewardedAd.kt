// Stand-in for Google Mobile Ads, which no registry here serves: nothing is fetched or drawn, and a
// show grants its reward at once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

class RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

class RewardedAd private constructor() : FullScreenAd() {
    /**
     * The reward here has no type or amount, unlike the real SDK's RewardItem.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present { listener.onUserEarnedReward(RewardItem()) }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            answer(adUnitId, ::RewardedAd, callback)
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()
