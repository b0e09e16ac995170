package helpers

import billing.ProductDetailsResponse
import conversions.toQueryContext
import products.ProductQueryResult

/** Builds query results from billing responses. */
object BillingClientHelper {
    /** A result with the response's code and message and no products. */
    @JvmStatic
    fun toResult(response: ProductDetailsResponse) = ProductQueryResult(response.toQueryContext(), emptyList(), emptyList())
}
