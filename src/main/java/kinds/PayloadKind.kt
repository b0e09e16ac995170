package kinds

/** The kinds of event payload, in the order a batch is topped up. */
enum class PayloadKind { DEFAULT, VERY_LOW, HIGHEST }
