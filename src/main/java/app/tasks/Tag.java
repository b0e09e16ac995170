/*
 * Declares an empty marker interface with no methods or constants.
 */
package app.tasks;

public interface Tag {
}
