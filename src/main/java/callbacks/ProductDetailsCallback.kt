/*
 * A single-method callback that receives a finished product-details query result.
 */
package callbacks

import products.ProductQueryResult

/** Gets the result of a product-details query. */
fun interface ProductDetailsCallback {
    fun onResult(result: ProductQueryResult)
}
