/*
 * Walks through three pieces in a plain main method. First, an OrderedExecutor runs three printing
 * tasks one after another on a three-thread pool. Next, a product query is reported as timed out
 * through a connection with no purchases listener. Last, BillingTask maps one in-app and one
 * subscription product and prints the result.
 */
package example;

import app.billing.tasks.BillingTask;
import app.tasks.DispatchTask;
import billing.BillingConnection;
import billing.PendingRequest;
import billing.ProductDetails;
import billing.ProductDetailsResponse;
import callbacks.ProductDetailsCallback;
import executors.OrderedExecutor;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import listeners.BillingListener;
import products.ProductDetailsStore;
import query.QueryResult;

/** Runs three tasks in order, times out a product query, and maps two products. */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        ExecutorService pool = Executors.newFixedThreadPool(3);
        // Although the pool has three threads, tasks run in submission order, so the lines print
        // 1, 2, 3.
        OrderedExecutor ordered = new OrderedExecutor(pool);
        for (int i = 1; i <= 3; i++) {
            int n = i;
            ordered.execute(() -> System.out.println("ordered task " + n + " ran"));
        }
        pool.shutdown();
        // Waiting lets the ordered tasks finish before the billing output; anything still running
        // after 5 seconds is not waited for.
        pool.awaitTermination(5, TimeUnit.SECONDS);

        ProductDetailsCallback print = result -> System.out.println("product query gave " + result);
        // As in BillingTest, this constructor hands the callback a timeout result (code -3) during
        // run, so it prints before the mapping below.
        new DispatchTask(new BillingConnection(null), new BillingListener(print), new PendingRequest()).run();

        ProductDetails coins = new ProductDetails("coins", "100 coins", "Coins", "inapp", "Coins (Example)",
                List.of(new ProductDetails.Offer("$0.99", "USD", 990_000)), null);
        ProductDetails pro = new ProductDetails("pro", "Pro features", "Pro", "subs", "Pro (Example)", null, List.of(
                new ProductDetails.SubscriptionOffer("monthly", null, "offer-token", List.of(), new ProductDetails.PricingPhases(
                        List.of(new ProductDetails.PricingPhase(0, 1, 4_990_000, "P1M", "$4.99", "USD"))), null)));
        // The subscription offer has no commitment info and the in-app product no subscription
        // offers, so both null branches of the mapping are used.
        new BillingTask(0, new ProductDetailsStore(), print)
                .deliverProductDetails(new ProductDetailsResponse(0, "OK"), new QueryResult(List.of(coins, pro), List.of(), 0, false));
    }
}
