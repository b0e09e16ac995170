package query

/** The raw lists of a product-details query, with two values kept as given. */
class QueryResult(val productDetailsList: List<*>?, val unfetchedProductList: List<*>?, val code: Int, val flag: Boolean)
