/*
 * Logs failed billing operations and turns timeouts into callback results. Each timeout handler
 * logs under its own operation number, then completes the caller's BillingListener with the given
 * result. Query and history timeouts go through deliverResults with zzbt.zzk() as the list, and
 * consume timeouts go through deliverResult. BroadcastManager only keeps the UpdateListener given
 * at construction.
 */
package billing;

import com.google.android.gms.internal.play_billing.zzbt;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzie;
import java.util.List;
import listeners.BillingListener;

/**
 * The connection to the billing service: logs the outcome of its calls and reports their timeouts.
 */
public class BillingConnection {
    public final BroadcastManager broadcastManager;

    public BillingConnection(UpdateListener listener) {
        this.broadcastManager = new BroadcastManager(listener);
    }

    public void logResult(int operation, zzie reason, ProductDetailsResponse result) {
        // With operation 2, reason R and the TIMEOUT result, the message reads "Operation 2 failed
        // (R): -3 Timeout", sent under the tag BillingClient.
        zzc.zzn("BillingClient", "Operation " + operation + " failed (" + reason + "): " + result.getResponseCode() + " " + result.getDebugMessage());
    }

    public void handleQueryTimeout(BillingListener listener, ProductDetailsResponse result, zzie reason, Exception cause) {
        logResult(2, reason, result);
        // The listener's callback must be a BiConsumer here, or the cast in deliverResults throws
        // ClassCastException.
        listener.deliverResults(result, zzbt.zzk());
    }

    public void handleConsumeTimeout(BillingListener listener, ProductDetailsResponse result, zzie reason, Exception cause) {
        logResult(5, reason, result);
        // Here the callback must be a ValueConsumer instead.
        listener.deliverResult(result);
    }

    public void handleHistoryTimeout(BillingListener listener, ProductDetailsResponse result, zzie reason, Exception cause) {
        logResult(11, reason, result);
        listener.deliverResults(result, zzbt.zzk());
    }

    /** Told of purchase updates. */
    public interface UpdateListener {
        void onUpdated(ProductDetailsResponse response, List<?> purchases);
    }

    /** Hands purchase updates to its listener, if any. */
    public static final class BroadcastManager {
        public final UpdateListener listener;

        BroadcastManager(UpdateListener listener) {
            this.listener = listener;
        }
    }
}
