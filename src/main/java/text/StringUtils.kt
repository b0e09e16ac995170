/*
 * Case-sensitive substring check; an empty part is found in any text.
 */
package text

/** String checks. */
object StringUtils {
    fun contains(text: String, part: String) = text.contains(part)
}
