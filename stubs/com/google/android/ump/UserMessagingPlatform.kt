// Stand-in for Google's User Messaging Platform, which no registry here serves: it asks no one
// and shows no form. After an update, ads may be requested and privacy options are required.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    private var updated = false

    val privacyOptionsRequirementStatus get() =
        if (updated) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.UNKNOWN

    fun canRequestAds() = updated

    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener, failure: OnConsentInfoUpdateFailureListener,
    ) {
        // The failure listener is never called in this stub.
        updated = true
        success.onConsentInfoUpdateSuccess()
    }
}

object UserMessagingPlatform {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

    /**
     * Each call gives a new instance with its own state, while the real one reflects stored
     * consent, so a caller must keep the instance it updated.
     */
    fun getConsentInformation(context: Context) = ConsentInformation()

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)

    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)
}
