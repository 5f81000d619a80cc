// Stand-in for Google Mobile Ads' AdMob adapter, which no registry here serves: it names the
// network whose extras (such as "npa") a request carries.
package com.google.ads.mediation.admob

class AdMobAdapter
