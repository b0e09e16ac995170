package fontrequest

import fonts.TypefaceCallback

/** Holds the callback of a font request, if it has one. */
class FontCallbackHolder(@JvmField val callback: TypefaceCallback?)
