package app.valmeto.mobile

// Default item mapping that yields null for every item.
object KnowledgeNullKey : Function1<Any?, Nothing?> {
    /**
     * The Nothing? return type means only null can be returned.
     */
    override fun invoke(item: Any?): Nothing? = null
}
