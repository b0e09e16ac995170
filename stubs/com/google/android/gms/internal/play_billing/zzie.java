// Stand-in for Play Billing's internal reason codes zzie (not served here): the one reason the code names.
package com.google.android.gms.internal.play_billing;

public enum zzie {
    EXECUTE_ASYNC_TIMEOUT
}
