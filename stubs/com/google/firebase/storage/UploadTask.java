// Stand-in for Firebase Storage's upload task (not served here): its two token providers and the app
// behind its storage reference, as DispatchTask kind 13 reads them.
package com.google.firebase.storage;

import firebasecore.CoreApp;
import java.util.concurrent.Callable;

public class UploadTask {
    public final Callable<String> authTokenProvider;
    public final Callable<String> appCheckTokenProvider;
    public final Reference storageRef;

    public UploadTask(CoreApp app, Callable<String> authToken, Callable<String> appCheckToken) {
        this.authTokenProvider = authToken;
        this.appCheckTokenProvider = appCheckToken;
        // Builds a fresh reference and storage for each task, whereas a real Firebase UploadTask
        // is made from an existing StorageReference.
        this.storageRef = new Reference(new Storage(app));
    }

    public static final class Reference {
        public final Storage storage;

        Reference(Storage storage) {
            this.storage = storage;
        }
    }

    public static final class Storage {
        public final CoreApp app;

        Storage(CoreApp app) {
            this.app = app;
        }
    }
}
