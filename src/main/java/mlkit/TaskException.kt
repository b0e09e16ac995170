package mlkit

/** The failure of an ML Kit task. */
class TaskException(message: String, cause: Throwable?) : Exception(message, cause)
