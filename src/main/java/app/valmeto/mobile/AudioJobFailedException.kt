/*
 * A plain exception that carries only a message and adds nothing else.
 */
package app.valmeto.mobile

class AudioJobFailedException(message: String) : Exception(message)
