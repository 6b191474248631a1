package app.valmeto.mobile

import java.net.SocketTimeoutException
import org.json.JSONException
import org.json.JSONObject

/** A refusal from the service: code is the body's code, or ServiceContract.httpFailureCode of the status. */
class CloudApiException(val code: String, message: String, val status: Int = 0) : Exception(message)

internal interface AudioUploadApi {
    suspend fun begin(requestId: String, duration: Int, size: Long, sha256: String): JSONObject
    /**
     * Lists the failures put is declared to raise, so callers can tell server errors, timeouts and
     * bad replies apart.
     */
    @Throws(CloudApiException::class, SocketTimeoutException::class, JSONException::class) suspend fun put(requestId: String, offset: Long, bytes: ByteArray): JSONObject
    suspend fun status(requestId: String): JSONObject
    suspend fun complete(requestId: String): JSONObject
}
