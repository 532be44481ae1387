/*
 * Registers listeners by reflection: a dynamic proxy answers Consumer calls by passing values of
 * the matching class to a layout callback, and a subscription later unregisters that same proxy by
 * invoking a remove method on its component.
 */
package windowext

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

import kotlin.jvm.internal.ClassReference

import layout.LayoutCallback

// Answers a Consumer proxy: accept() hands values of the given class to the callback.
class ConsumerHandler(
    private val kClass: ClassReference,
    private val callback: LayoutCallback
) : InvocationHandler {
    /**
     * equals and hashCode use the proxy's identity, so a list remove of the same proxy still finds
     * it; any method not handled here throws.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? =
        when (method.name) {
            "accept" -> {
                val value = args?.get(0)
                if (value != null && kClass.isInstance(value)) callback.onLayoutChanged(value)
                null
            }
            "equals" -> proxy === args?.get(0)
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "Consumer of " + kClass.jClass.name
            else -> throw UnsupportedOperationException(method.toString())
        }
}

class ListenerSubscription(
    private val removeMethod: Method,
    private val component: Any,
    private val consumer: Any
) {
    fun dispose() {
        removeMethod.invoke(component, consumer)
    }
}
