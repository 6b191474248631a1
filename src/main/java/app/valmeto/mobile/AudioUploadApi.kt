package app.valmeto.mobile

import java.net.SocketTimeoutException
import org.json.JSONException
import org.json.JSONObject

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
