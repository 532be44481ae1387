// Stand-in for Kotlin's internal class reference (kotlin.jvm.internal), built on the Java class.
@file:Suppress("ClassName")

package kotlin.jvm.internal

class e_2(@JvmField val jClass: Class<*>) {
    fun isInstance(value: Any?): Boolean = jClass.isInstance(value)
}
