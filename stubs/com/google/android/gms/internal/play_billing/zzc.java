// Stand-in for Play Billing's internal logger zzc (not served here): zzn writes a warning through java.util.logging.
package com.google.android.gms.internal.play_billing;

import java.util.logging.Logger;

public final class zzc {
    public static void zzn(String tag, String message) {
        Logger.getLogger(tag).warning(message);
    }
}
