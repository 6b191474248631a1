/*
 * Defines a private function object that returns null for any argument.
 */
package app.valmeto.mobile

private object ItemDefaultKey : (Any?) -> Nothing?{override fun invoke(index:Any?)=null}
