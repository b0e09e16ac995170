package conversions

import billing.ProductDetailsResponse
import products.QueryContext

/** The response's code and message as a query context. */
fun ProductDetailsResponse.toQueryContext() = QueryContext(responseCode, debugMessage)
