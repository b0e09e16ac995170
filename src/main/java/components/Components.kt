/*
 * Factories build components out of a container that looks other components up by their exact
 * class.
 */
package components

/** Builds a component from the others. */
fun interface ComponentFactory {
    fun create(container: ComponentContainer): Any?
}

/** The components built so far, by type. */
class ComponentContainer(private val components: Map<Class<*>, Any>) {
    /**
     * Null when nothing is stored under exactly that class; a subclass or interface key does not
     * match.
     */
    fun get(type: Class<*>): Any? = components[type]
}

/** A factory whose work is traced. */
class TracedComponent(val factory: ComponentFactory)
