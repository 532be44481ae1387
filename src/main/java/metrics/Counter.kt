/*
 * A counter with a single increment operation and nothing to read back.
 */
package metrics

interface Counter {
    fun increment()
}
