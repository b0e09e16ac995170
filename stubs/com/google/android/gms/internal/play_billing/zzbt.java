// Stand-in for Play Billing's internal list helper zzbt (not served here): zzk gives an empty, unmodifiable list.
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public final class zzbt {
    public static List zzk() {
        return Collections.emptyList();
    }
}
