// Stand-in for Google Play services' AppInviteReferral: reads the deep link out of an intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {

    public static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";

    private AppInviteReferral() {
    }

    /** The string extra EXTRA_DEEP_LINK, else the intent's data URI; null when there is neither. */
    public static String getDeepLink(Intent intent) {
        if (intent == null) {
            return null;
        }
        String link = intent.getStringExtra(EXTRA_DEEP_LINK);
        return link != null ? link : intent.getDataString();
    }
}
