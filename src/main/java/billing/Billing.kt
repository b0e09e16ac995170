/*
 * Holds billing-call outcomes and products in the store's raw form. ProductDetailsResponse pairs a
 * response code with a debug message, and BillingResults keeps the fixed timeout outcome.
 * ProductDetails nests its offers, pricing phases and commitment counts, using plain Int codes and
 * Int counts where the products package uses enums and Long.
 */
package billing

/** The outcome of a billing call. */
data class ProductDetailsResponse(val responseCode: Int, val debugMessage: String)

/** Fixed outcomes. */
object BillingResults {
    @JvmField val TIMEOUT = ProductDetailsResponse(-3, "Timeout")
}

/** The request of a timed-out call; not stored. */
class PendingRequest

/** A product that the store could not fetch. */
data class UnfetchedProductData(val productId: String)

/** A product as the store gives it. */
class ProductDetails(
    val productId: String,
    val description: String,
    val name: String,
    val productType: String,
    val title: String,
    val oneTimePurchaseOffers: List<Offer?>?,
    val subscriptionOffers: List<SubscriptionOffer>?,
) {
    /**
     * The first one-time offer, or null when the list is null or empty; an element of the list may
     * itself be null.
     */
    fun oneTimePurchaseOffer() = oneTimePurchaseOffers?.firstOrNull()

    class Offer(val formattedPrice: String, val priceCurrencyCode: String, val priceAmountMicros: Long)

    class SubscriptionOffer(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val offerTags: List<String>,
        val pricingPhases: PricingPhases,
        val commitmentInfo: CommitmentInfo?,
    )

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(
        val billingCycleCount: Int,
        val recurrenceMode: Int,
        val priceAmountMicros: Long,
        val billingPeriod: String,
        val formattedPrice: String,
        val priceCurrencyCode: String,
    )

    class CommitmentInfo(val paymentsCount: Int, val subsequentPaymentsCount: Long)
}
