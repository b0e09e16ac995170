package errors

/** Why an event was dropped. */
enum class ErrorCode { INVALID_PAYLOD }
