/*
 * Checks the billing cases of DispatchTask. Several report a Play Billing timeout (code -3,
 * "Timeout") to a listener and log which operation timed out. One forwards a product details
 * response to the connection's listener, and one cancels a running future.
 * BillingTask.deliverProductDetails turns raw ProductDetails into ProductInfo records and keeps
 * the raw ones by id. The fields give each test a fresh capture of the "BillingClient" logger, one
 * shared list, and listeners of one and two arguments that all append to it.
 */
package app.tasks;

import static org.junit.Assert.*;

import app.billing.tasks.BillingTask;
import billing.*;
import billing.ProductDetails.*;
import callbacks.ProductDetailsCallback;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BiConsumer;
import listeners.BillingListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import products.*;
import products.PricingPhase;
import query.QueryResult;
import util.ValueConsumer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Warnings logged under the "BillingClient" tag land here rather than on the console.
     */
    final List<String> logged = Logs.of("BillingClient");
    final List<Object> seen = new ArrayList<>();
    /**
     * The purchases listener records only the response, which is what the kind 15 case reaches.
     */
    final BillingConnection client = new BillingConnection((response, purchases) -> seen.add(response));
    final BillingListener single = new BillingListener((ValueConsumer) seen::add);
    /**
     * The two-argument shape records response and list as one List entry per call.
     */
    final BillingListener pair = new BillingListener((BiConsumer<Object, Object>) (r, list) -> seen.add(List.of(r, list)));
    /**
     * The result every product-detail timeout should produce: code -3, message "Timeout", and
     * empty product and unfetched lists.
     */
    final ProductQueryResult timeout = new ProductQueryResult(new QueryContext(-3, "Timeout"), List.of(), List.of());

    /**
     * Compares the log in order, each line naming one operation code; for example
     * assertOperations(3, 13, 9) says kinds 14, 16 and 22 report operations 3, 13 and 9.
     */
    void assertOperations(Integer... codes) {
        assertEquals(codes.length, logged.size());
        for (int i = 0; i < codes.length; i++) {
            assertEquals("Operation " + codes[i] + " failed (EXECUTE_ASYNC_TIMEOUT): -3 Timeout", logged.get(i));
        }
    }

    @Test public void kinds14And16And22LogTheirCodeAndReportTimeout() {
        new DispatchTask(14, client, single).run();
        new DispatchTask(16, client, single).run();
        new DispatchTask(22, client, pair).run();
        assertOperations(3, 13, 9);
        // Kind 22 reaches the pair listener with an empty list, so its entry is List.of(TIMEOUT,
        // List.of()).
        assertEquals(List.of(BillingResults.TIMEOUT, BillingResults.TIMEOUT, List.of(BillingResults.TIMEOUT, List.of())), seen);
    }

    @Test public void kinds17And18And23ReportTimeoutThroughTheConnection() {
        new DispatchTask(17, client, pair).run();
        new DispatchTask(18, client, single).run();
        new DispatchTask(23, client, pair).run();
        assertOperations(2, 5, 11);
        assertEquals(List.of(List.of(BillingResults.TIMEOUT, List.of()), BillingResults.TIMEOUT, List.of(BillingResults.TIMEOUT, List.of())), seen);
    }

    @Test public void kind15ReachesTheListenerOrOnlyWarns() {
        ProductDetailsResponse response = new ProductDetailsResponse(0, "ok");
        new DispatchTask(15, client, response).run();
        // A connection whose listener is null only logs the warning, so the response appears once
        // in the list.
        new DispatchTask(15, new BillingConnection(null), response).run();
        assertEquals(List.of(response), seen);
        assertEquals(List.of("No valid listener is set in BroadcastManager"), logged);
    }

    @Test public void kind19CancelsOnlyARunningFuture() throws Exception {
        // The latch makes sure the future is running before kind 19 runs; otherwise the sleep
        // might never start and "interrupted" would never be added.
        CountDownLatch started = new CountDownLatch(1);
        FutureTask<Object> running = new FutureTask<>(() -> {
            started.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                seen.add("interrupted");
            }
            return null;
        });
        Thread thread = new Thread(running);
        thread.start();
        started.await();
        // Kind 19 cancels the running future with interruption, which ends the sleep, and runs the
        // timeout runnable; the two entries may arrive in either order, hence the Set compare.
        new DispatchTask(19, running, (Runnable) () -> seen.add("timeout")).run();
        thread.join();
        assertTrue(running.isCancelled());
        // An already completed future is left alone: "late" is never added and no second warning
        // is logged.
        new DispatchTask(19, CompletableFuture.completedFuture(1), (Runnable) () -> seen.add("late")).run();
        assertEquals(Set.of("interrupted", "timeout"), new HashSet<>(seen));
        assertEquals(List.of("Async task is taking too long, cancel it!"), logged);
    }

    @Test public void kinds20And21GiveTheCallbackTimeout() {
        // Without a kind number this constructor reports operation 4; kind 21 with a BillingTask
        // reports operation 7; both hand the callback the timeout result.
        new DispatchTask(client, new BillingListener((ProductDetailsCallback) seen::add), new PendingRequest()).run();
        new DispatchTask(21, client, new BillingTask(0, new ProductDetailsStore(), (ProductDetailsCallback) seen::add)).run();
        assertOperations(4, 7);
        assertEquals(List.of(timeout, timeout), seen);
    }

    @Test public void deliverProductDetailsMapsEveryField() {
        Offer first = new Offer("$1", "USD", 1_000_000), second = new Offer("$2", "USD", 2_000_000);
        ProductDetails.PricingPhase[] phases = new ProductDetails.PricingPhase[4];
        // One phase per recurrence mode 1 to 4; the expected mapping is 1 INFINITE_RECURRING, 2
        // FINITE_RECURRING, and both 3 and the unknown 4 NON_RECURRING.
        for (int mode = 1; mode <= 4; mode++) phases[mode - 1] = new ProductDetails.PricingPhase(mode, mode, 5, "P1M", "$5", "EUR");
        // The null between the two offers is dropped: the expected record has one as its one-time
        // price and List.of(one, two) as its offers.
        ProductDetails inapp = new ProductDetails("coins", "Coins", "Coins pack", "inapp", "Coins (App)", Arrays.asList(first, null, second), null);
        ProductDetails subs = new ProductDetails("pro", "Pro", "Pro plan", "subs", "Pro (App)", null, List.of(new SubscriptionOffer(
                "monthly", null, "token", List.of("tag"), new PricingPhases(List.of(phases)), new CommitmentInfo(12, 11L))));
        ProductDetailsStore store = new ProductDetailsStore();
        new BillingTask(0, store, (ProductDetailsCallback) seen::add).deliverProductDetails(new ProductDetailsResponse(0, "ok"),
                new QueryResult(List.of(inapp, subs), List.of(new UnfetchedProductData("gone")), 0, false));
        // Null product and unfetched lists with a TIMEOUT response give the same empty timeout
        // result as the other tests.
        new BillingTask(0, store, (ProductDetailsCallback) seen::add).deliverProductDetails(BillingResults.TIMEOUT, new QueryResult(null, null, 0, false));
        FormattedPrice one = new FormattedPrice("$1", "USD", 1_000_000), two = new FormattedPrice("$2", "USD", 2_000_000);
        List<PricingPhase> mapped = new ArrayList<>();
        RecurrenceMode[] modes = {RecurrenceMode.INFINITE_RECURRING, RecurrenceMode.FINITE_RECURRING, RecurrenceMode.NON_RECURRING, RecurrenceMode.NON_RECURRING};
        for (int mode = 1; mode <= 4; mode++) mapped.add(new PricingPhase(mode, modes[mode - 1], 5, "P1M", "$5", "EUR"));
        // In-app products get a one-time price and an offer list but no subscription offers;
        // subscription products get only subscription offers, with the pricing phases mapped.
        assertEquals(List.of(new ProductQueryResult(new QueryContext(0, "ok"), List.of(
                new ProductInfo("Coins", "Coins pack", "coins", ProductType.INAPP, "Coins (App)", one, List.of(one, two), null),
                new ProductInfo("Pro", "Pro plan", "pro", ProductType.SUBS, "Pro (App)", null, null, List.of(new SubscriptionOfferDetails(
                        "monthly", null, "token", List.of("tag"), mapped, new IntroPriceInfo(12, 11))))),
                List.of(new UnfetchedProduct("gone"))), timeout), seen);
        // The raw objects themselves, keyed by product id, stay in the store passed to
        // BillingTask.
        assertEquals(Map.of("coins", inapp, "pro", subs), store.getProductDetailsById());
    }
}
