/*
 * Key function that returns null for every item, whatever it receives.
 */
package app.valmeto.mobile

internal object RecognitionItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
