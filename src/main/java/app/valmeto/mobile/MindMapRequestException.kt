/*
 * Exception that carries a numeric status and a string code with its message.
 */
package app.valmeto.mobile

class MindMapRequestException(
    val status: Int,
    val code: String,
    message: String
) : Exception(message)
