/*
 * Holds one untyped callback and casts it at each delivery. A callback of the wrong type therefore
 * fails with ClassCastException only when a result arrives, not at construction.
 */
package listeners;

import billing.ProductDetailsResponse;
import java.util.List;
import java.util.function.BiConsumer;
import util.ValueConsumer;

/**
 * Reports the outcome of a billing call to its callback: a ProductDetailsCallback for product
 * queries, a ValueConsumer or a BiConsumer otherwise.
 */
public class BillingListener {
    public final Object callback;

    public BillingListener(Object callback) {
        this.callback = callback;
    }

    public void deliverResult(ProductDetailsResponse result) {
        ((ValueConsumer) callback).accept(result);
    }

    /**
     * Same as deliverResult; the callback must be a ValueConsumer for either one.
     */
    public void deliverStatus(ProductDetailsResponse result) {
        ((ValueConsumer) callback).accept(result);
    }

    @SuppressWarnings("unchecked")
    public void deliverResults(ProductDetailsResponse result, List<?> list) {
        ((BiConsumer<ProductDetailsResponse, List<?>>) callback).accept(result, list);
    }
}
