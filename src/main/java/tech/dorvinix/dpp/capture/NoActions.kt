package tech.dorvinix.dpp.capture

/** The calls in a render nobody listens to. */
internal object NoActions : CaptureActions {
    /**
     * Every call here returns at once and changes nothing.
     */
    override fun choose() {}

    override fun again() {}

    override fun confirm() {}

    override fun confirmPack() {}

    override fun clearPack() {}

    override fun retry() {}

    override fun retryFile(index: Int) {}
}
