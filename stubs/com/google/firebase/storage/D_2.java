// Stand-in for Firebase Storage's upload task D_2 (not served here): its two token providers and the app
// behind its storage reference, as DispatchTask kind 13 reads them.
package com.google.firebase.storage;

import firebasecore.CoreApp;
import java.util.concurrent.Callable;

public class D_2 {
    public final Callable<String> q;
    public final Callable<String> r;
    public final Reference l;

    public D_2(CoreApp app, Callable<String> authToken, Callable<String> appCheckToken) {
        this.q = authToken;
        this.r = appCheckToken;
        this.l = new Reference(new Storage(app));
    }

    public static final class Reference {
        public final Storage b;

        Reference(Storage b) {
            this.b = b;
        }
    }

    public static final class Storage {
        public final CoreApp a;

        Storage(CoreApp a) {
            this.a = a;
        }
    }
}
