/*
 * Declares the callbacks the capture flow calls; implementers supply all behaviour, since the
 * interface has none.
 */
package tech.dorvinix.dpp.capture

/** Callbacks for the capture flow. */
interface CaptureActions {
    fun choose()

    fun clearPack()

    /** Retries the staged file at [index]. */
    fun retryFile(index: Int)

    fun confirmPack()

    fun confirm()

    fun again()

    fun retry()
}
