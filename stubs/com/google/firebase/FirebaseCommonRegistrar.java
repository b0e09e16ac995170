// Stand-in for Firebase's FirebaseCommonRegistrar (not served here): safeValue makes a value fit for a user agent.
package com.google.firebase;

public class FirebaseCommonRegistrar {
    public static String safeValue(String value) {
        return value.replace('/', '_').replace(' ', '_');
    }
}
