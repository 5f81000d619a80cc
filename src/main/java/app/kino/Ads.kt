/*
 * Shows full-screen interstitial and rewarded ads after a consent check, and answers each show
 * request to the page with a closed event through Native.adEvent. Every load and show first passes
 * through ready(), which fetches consent once, may show a consent form, and initialises the ads
 * SDK on first use. Loaded ads are held in one slot per kind and cleared when shown, and a shared
 * 30-second throttle limits load attempts. The showing flag blocks new loads and shows while an ad
 * is on screen, and fullscreen callbacks clear it again.
 */
package app.kino

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import org.json.JSONObject

/** Full-screen interstitial and rewarded ads. Every show request is answered
 *  with a closed event to the page through Native.adEvent. */
class Ads(private val act: MainActivity) {

    /**
     * Consent state drives both canRequestAds() in ready() and the privacy-options requirement.
     */
    private val consent: ConsentInformation = UserMessagingPlatform.getConsentInformation(act)
    private var inter: InterstitialAd? = null
    private var reward: RewardedAd? = null
    private var loadingInter = false
    private var loadingReward = false
    /**
     * asking is true while a consent update is in flight; asked becomes true once it has finished,
     * whether it succeeded or failed.
     */
    private var asking = false
    private var asked = false
    private var started = false
    private var npa = true
    /**
     * Time of the last load attempt in milliseconds, shared by both ad kinds.
     */
    private var lastLoad = 0L

    var showing = false // true while a full-screen ad is on top

    /** False when the build carries the admob_test flag. */
    val configured get() = !act.resources.getBoolean(R.bool.admob_test)

    /**
     * True when the consent SDK reports that a privacy-options entry point must be offered.
     */
    val privacyNeeded get() =
        consent.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    /**
     * Only an interstitial is preloaded here; rewarded ads start loading on the first show request
     * that finds none ready.
     */
    fun load(nonPersonalised: Boolean) {
        this.npa = nonPersonalised
        if (act.isTv() || showing) return
        ready { loadInter() }
    }

    /** Show a prepared ad. A close event always follows; an unreachable ad
     *  resolves closed immediately. */
    fun show(kind: String, nonPersonalised: Boolean) {
        this.npa = nonPersonalised
        // TV devices, an ad already on screen, or a finishing activity all answer with closed (not
        // shown, not earned) at once.
        if (act.isTv() || showing || act.isFinishing) return closed(false, false)
        if (kind == "rewarded") {
            val ad = reward
            // With no rewarded ad ready, a load is started for a later request and this request is
            // answered as not shown.
            if (ad == null) { ready { loadReward() }; return closed(false, false) }
            return showReward(ad)
        }
        val ad = inter
        if (ad == null) { ready { loadInter() }; return closed(false, false) }
        // The slot is cleared before showing, so the next show finds it empty and starts a fresh
        // load.
        inter = null
        showing = true
        var shown = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() { shown = true }
            override fun onAdFailedToShowFullScreenContent(e: AdError) { showing = false; closed(false, false) }
            // shown is reported only if onAdShowedFullScreenContent fired before dismissal.
            override fun onAdDismissedFullScreenContent() { showing = false; closed(shown, false) }
        }
        ad.show(act)
    }

    private fun showReward(ad: RewardedAd) {
        reward = null
        showing = true
        var shown = false
        var earned = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() { shown = true }
            override fun onAdFailedToShowFullScreenContent(e: AdError) { showing = false; closed(false, false) }
            override fun onAdDismissedFullScreenContent() { showing = false; closed(shown, earned) }
        }
        // The reward callback sets earned, and onAdDismissedFullScreenContent reports it together
        // with shown.
        ad.show(act) { earned = true }
    }

    fun privacy() = UserMessagingPlatform.showPrivacyOptionsForm(act) {}

    private fun closed(shown: Boolean, earned: Boolean) =
        Native.adEvent(JSONObject().put("event", "closed").put("shown", shown).put("earned", earned))

    /**
     * Runs then() once consent allows requests, or always in admob_test builds where configured is
     * false. While a consent update is pending, later calls return without running their action.
     */
    private fun ready(then: () -> Unit) {
        val go = {
            if (consent.canRequestAds() || !configured) {
                // started makes sure MobileAds.initialize runs at most once per Ads instance.
                if (!started) { started = true; MobileAds.initialize(act) {} }
                then()
            }
        }
        if (asked) return go()
        if (asking) return
        asking = true
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consent.requestConsentInfoUpdate(act, params, {
            // Both the success and the failure path mark consent as asked and continue with go(),
            // so a consent error still lets test builds load.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(act) { asking = false; asked = true; go() }
        }, { asking = false; asked = true; go() })
    }

    private fun request(): AdRequest {
        val b = AdRequest.Builder()
        // When npa is set, the AdMob extras bundle carries npa=1, which asks for non-personalised
        // ads.
        if (npa) b.addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply { putString("npa", "1") })
        return b.build()
    }

    private fun mayLoad(): Boolean {
        val now = System.currentTimeMillis()
        // lastLoad is updated before the load result is known, so a failed interstitial load also
        // blocks a rewarded load for 30 seconds. Example: a load at 10 000 ms means the next call
        // returns false until 40 000 ms.
        if (now - lastLoad < 30_000) return false
        lastLoad = now
        return true
    }

    private fun loadInter() {
        // Skips loading when an ad is already held, a load is in flight, or the throttle refuses.
        if (inter != null || loadingInter || !mayLoad()) return
        loadingInter = true
        InterstitialAd.load(act, act.getString(R.string.admob_interstitial), request(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) { loadingInter = false; inter = ad }
                override fun onAdFailedToLoad(e: LoadAdError) { loadingInter = false }
            })
    }

    private fun loadReward() {
        // Follows the same guards as loadInter, using the rewarded slot and flag.
        if (reward != null || loadingReward || !mayLoad()) return
        loadingReward = true
        RewardedAd.load(act, act.getString(R.string.admob_rewarded), request(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) { loadingReward = false; reward = ad }
                override fun onAdFailedToLoad(e: LoadAdError) { loadingReward = false }
            })
    }
}
