package coroutinecontext

/** The context that holds nothing, so no exception handler of its own. */
object EmptyContext
