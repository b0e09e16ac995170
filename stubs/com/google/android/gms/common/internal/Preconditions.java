// Stand-in for Google Play services' precondition checks (not served here): the two members the code calls.
package com.google.android.gms.common.internal;

public final class Preconditions {
    public static String checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }

    public static void checkState(boolean state) {
        if (!state) {
            throw new IllegalStateException();
        }
    }
}
