// Stand-in for Firebase Auth, a sign-in service that is not rebuilt here: one instance per app, nobody signed
// in until a caller sets currentUser, and every token refresh fails, since no sign-in service is reachable.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import firebasecore.CoreApp;
import firebasecore.CoreException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import phoneauth.AuthUser;

public class FirebaseAuth {
    private static final Map<CoreApp, FirebaseAuth> INSTANCES = new ConcurrentHashMap<>();
    public AuthUser currentUser;

    public static FirebaseAuth getInstance(CoreApp app) {
        return INSTANCES.computeIfAbsent(app, key -> new FirebaseAuth());
    }

    public Task getAccessToken(AuthUser user, boolean forceRefresh) {
        TaskCompletionSource<Object> source = new TaskCompletionSource<>();
        // Always fails and ignores forceRefresh, unlike Firebase Auth, which returns the user's ID
        // token.
        source.setException(new CoreException("No sign-in service is reachable to refresh the token of " + user.uid));
        return source.getTask();
    }
}
