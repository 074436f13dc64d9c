// Stand-in for Google Play services' AppInviteApi: the invitation is the deep link the activity was launched with.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Builds the result at once from the activity's launch intent, ignoring the client, and gives
 * Status.ERROR with no intent when no deep link is found.
 */
public class AppInviteApi {

    AppInviteApi() {
    }

    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink) {
        String deepLink = activity != null ? AppInviteReferral.getDeepLink(activity.getIntent()) : null;
        if (deepLink == null || deepLink.length() == 0) {
            return new PendingResult<>(new AppInviteInvitationResult(new Status(Status.ERROR), null));
        }
        Intent invitation = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                .setPackage(activity.getPackageName())
                .putExtra(AppInviteReferral.EXTRA_DEEP_LINK, deepLink);
        if (autoLaunchDeepLink) {
            activity.startActivity(invitation);
        }
        return new PendingResult<>(new AppInviteInvitationResult(new Status(Status.SUCCESS), invitation));
    }
}
