/*
 * The callback-side model of a product-details query: a response code and message, the fetched
 * products with their offers, and the products that could not be fetched. Here counts are Long,
 * and recurrence and product type are enums, where the billing package keeps Int codes.
 * ProductDetailsStore keeps raw products by id, and ResultDispatcher hands a result to its
 * callback.
 */
package products

import billing.ProductDetails
import callbacks.ProductDetailsCallback

/** The response code and message of a query. */
data class QueryContext(val responseCode: Int, val debugMessage: String)

/** What a product-details query gives its callback. */
data class ProductQueryResult(
    val context: QueryContext,
    val products: List<ProductInfo>,
    val unfetchedProducts: List<UnfetchedProduct>,
)

/** A product as the callback sees it. */
data class ProductInfo(
    val description: String,
    val name: String,
    val productId: String,
    val productType: ProductType,
    val title: String,
    val oneTimePurchaseOffer: FormattedPrice?,
    val oneTimePurchaseOffers: List<FormattedPrice>?,
    val subscriptionOffers: List<SubscriptionOfferDetails>?,
)

data class FormattedPrice(val formattedPrice: String, val priceCurrencyCode: String, val priceAmountMicros: Long)

/**
 * installmentPlan is null for an offer without commitment counts.
 */
data class SubscriptionOfferDetails(
    val basePlanId: String,
    val offerId: String?,
    val offerToken: String,
    val offerTags: List<String>,
    val pricingPhases: List<PricingPhase>,
    val installmentPlan: IntroPriceInfo?,
)

data class PricingPhase(
    val billingCycleCount: Long,
    val recurrenceMode: RecurrenceMode,
    val priceAmountMicros: Long,
    val billingPeriod: String,
    val formattedPrice: String,
    val priceCurrencyCode: String,
)

data class IntroPriceInfo(val paymentsCount: Long, val subsequentPaymentsCount: Long)

data class UnfetchedProduct(val productId: String)

enum class ProductType { SUBS, INAPP }

enum class RecurrenceMode { INFINITE_RECURRING, FINITE_RECURRING, NON_RECURRING }

/** The products fetched so far, by id. */
class ProductDetailsStore {
    /**
     * A plain HashMap: putting a product id again replaces the earlier details.
     */
    val productDetailsById: MutableMap<String, ProductDetails> = HashMap()
}

/** Hands a query result to its callback. */
object ResultDispatcher {
    /**
     * Calls the callback on the calling thread and returns whatever it returns.
     */
    @JvmStatic
    fun dispatch(result: ProductQueryResult, callback: ProductDetailsCallback) = callback.onResult(result)
}
