// Stand-in for Google Play services' Identity API (play-services-auth), which only works with
// Google Play services on a device: it hands out this project's AuthorizationClient.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {
    }

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}
