// Stand-in for Play services' GooglePlayServicesAvailabilityException: a sign-in failure because Play services are unavailable.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
