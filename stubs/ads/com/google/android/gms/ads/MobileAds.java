// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves: an ad service is not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here; the library initializes the Mobile Ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
