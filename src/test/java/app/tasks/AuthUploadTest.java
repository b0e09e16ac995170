/*
 * Checks under Robolectric how DispatchTask passes sign-in state and failures to callbacks,
 * refreshes tokens, and sends upload requests to a local HTTP server. Each case makes a CoreApp
 * under its own name. FirebaseAuth.getInstance keeps one instance per app, so no case inherits
 * another's signed-in user. Every outcome is appended to one list or log and then compared as a
 * whole.
 */
package app.tasks;

import static org.junit.Assert.*;

import authlisteners.AuthStateCallback;
import authlisteners.AuthUpdateCallback;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.UploadTask;
import com.sun.net.httpserver.HttpServer;
import firebasecore.CoreApp;
import firebasecore.CoreException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import phoneauth.AuthUser;
import phoneauth.VerificationCallbacks;
import services.TokenRefresher;
import uploads.ResumableRequest;

@RunWith(RobolectricTestRunner.class)
public class AuthUploadTest {
    /**
     * Gets callback values and server reports in arrival order, so one assertEquals on the whole
     * list checks both content and order.
     */
    final List<Object> seen = new ArrayList<>();

    /**
     * The name has to match the one later handed to DispatchTask; a name with no app, such as
     * "unknown", makes the refresh run throw IllegalStateException.
     */
    CoreApp app(String name) {
        return CoreApp.initialize(RuntimeEnvironment.getApplication(), name);
    }

    @Test public void kinds8To10TellTheCallbacks() {
        FirebaseAuth auth = FirebaseAuth.getInstance(app("callbacks"));
        new DispatchTask(auth, (AuthStateCallback) seen::add).run();
        new DispatchTask(auth, (AuthUpdateCallback) seen::add).run();
        CoreException failure = new CoreException("invalid code");
        // The no-argument constructor leaves payload and target empty, so they are set by hand;
        // the verification callback should then receive the CoreException itself.
        DispatchTask task = new DispatchTask();
        task.payload = (VerificationCallbacks) seen::add;
        task.target = failure;
        task.run();
        // Both auth callbacks receive the FirebaseAuth instance, not a user, so auth appears twice
        // before the failure.
        assertEquals(List.of(auth, auth, failure), seen);
    }

    @Test public void kind11RefreshesOnlyForASignedInUser() {
        List<String> logged = Logs.of(TokenRefresher.class.getName());
        // Setting currentUser is what makes this app count as signed in; the token request then
        // fails, which gives the second log line.
        FirebaseAuth.getInstance(app("signed-in")).currentUser = new AuthUser("u1");
        new DispatchTask(new TokenRefresher(), "signed-in").run();
        assertEquals("Token refreshing started", logged.get(0));
        assertTrue(logged.get(1).startsWith("Failed to refresh token for signed-in: "));
        app("nobody");
        new DispatchTask(new TokenRefresher(), "nobody").run();
        // The "nobody" app has no current user, so its run logs nothing and the count stays at
        // two.
        assertEquals(2, logged.size());
        assertThrows(IllegalStateException.class, () -> new DispatchTask(new TokenRefresher(), "unknown").run());
    }

    @Test public void kind13SendsTheTokens() throws Exception {
        // Port 0 lets the OS pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + exchange.getRequestHeaders().getFirst("X-Firebase-AppCheck"));
            // A length of -1 sends headers only, with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            CoreApp app = app("upload");
            Callable<String> failing = () -> { throw new IllegalStateException("no token"); };
            ResumableRequest request = new ResumableRequest(url);
            // The two suppliers give the auth and App Check tokens; the server records them as
            // "Firebase auth" and "check".
            new DispatchTask(13, request, new UploadTask(app, () -> "auth", () -> "check")).run();
            assertEquals(200, request.getResultCode());
            // The auth supplier throws, yet the request still goes out with a null Authorization
            // header, as the second recorded entry shows.
            new DispatchTask(13, new ResumableRequest(url), new UploadTask(app, failing, () -> "check")).run();
            app.delete();
            UploadTask upload = new UploadTask(app, () -> "auth", () -> "check");
            // Once the app is deleted, the run throws before sending anything, so the server still
            // holds exactly two entries.
            assertThrows(IllegalStateException.class, () -> new DispatchTask(13, new ResumableRequest(url), upload).run());
            assertEquals(List.of("POST Firebase auth check", "POST null check"), seen);
        } finally {
            server.stop(0);
        }
    }
}
