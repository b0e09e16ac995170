// Stand-in for ML Kit's internal zzrr (not served here): zza hands out one shared instance and does no work.
package com.google.android.gms.internal.mlkit_common;

public final class zzrr {
    private static final zzrr INSTANCE = new zzrr();

    public static Object zza() {
        return INSTANCE;
    }
}
