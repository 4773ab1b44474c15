/*
 * Stand-in for Google's Mobile Ads SDK, which no reachable registry serves. It holds only the
 * members that the keyboard calls; it fetches and shows no ads. AdView is a plain view whose
 * layout gives it a solid placeholder where the banner goes.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
    }
}
