/*
 * A point in time as whole seconds since the epoch plus nanoseconds, which can be made from a
 * Date.
 */
package time

import java.util.Date

/**
 * floorDiv and floorMod keep nanos non-negative before 1970: a time of -1500 ms gives seconds -2
 * and nanos 500000000.
 */
class TimePoint(@JvmField val seconds: Long, @JvmField val nanos: Int) {
    // A java.sql.Timestamp carries nanoseconds beyond the Date's milliseconds.
    constructor(date: Date) : this(
        Math.floorDiv(date.time, 1000L),
        if (date is java.sql.Timestamp) date.nanos
        else Math.floorMod(date.time, 1000L).toInt() * 1_000_000
    )
}
