/*
 * Declares the single onResume hook that resumable parts implement.
 */
package appstate

interface Resumable {
    fun onResume()
}
