package app.valmeto.mobile

// Default per-item function that yields no value
object RecordingItemsNullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every input, so all items share the same null value.
     */
    override fun invoke(value: Any?): Nothing? = null
}
