/*
 * Posts one JSON payload to the app's path on the tracking API, first adding the app's name and
 * SDK version and the device's UUID and aliases. The request carries the app token and, when the
 * signer has a token, a timestamped signature. Only an HTTP 200 counts as success; any exception
 * is logged and returned as false, which makes the Dispatcher keep the row.
 */
package co.ab180.airbridge.internal.c0

import co.ab180.airbridge.internal.Logger
import co.ab180.airbridge.internal.SdkState
import co.ab180.airbridge.internal.b0.AppSession
import co.ab180.airbridge.internal.signature.DelegatingSigner
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** Posts to the tracking server, adding the app and the device; true when the server took it. */
interface EventSender {
    fun send(path: String, payload: JSONObject): Boolean
}

class EventSenderImpl : EventSender, KoinComponent {
    override fun send(path: String, payload: JSONObject): Boolean {
        val session = get<AppSession>()
        // The caller's payload object is changed in place and gains the app and device keys.
        payload.put("app", JSONObject().put("name", session.appName).put("sdkVersion", session.sdkVersion))
            .put("device", JSONObject()
                .put("uuid", session.generatedUUID)
                .put("aliases", JSONObject(get<SdkState>().deviceAliases.toMap())))
        return try {
            // The URL is built from the app name and path; for app example and path /events, the
            // request goes to /v1/app/example/events on the API host.
            val conn = URL("https://api.tracking-sdk.test/v1/app/${session.appName}$path").openConnection() as HttpsURLConnection
            // A connect timeout of 15 seconds and a read timeout of 10 seconds throw when
            // exceeded, and the catch turns that into false.
            conn.connectTimeout = 15000
            conn.readTimeout = 10000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-App-Token", session.appToken)
            val signer = DelegatingSigner.instance
            // The signature headers are added only when the signer holds a token.
            signer.token?.let { token ->
                val timeStamp = System.currentTimeMillis()
                conn.setRequestProperty("X-Signature-Token", token)
                conn.setRequestProperty("X-Signature-Timestamp", timeStamp.toString())
                // The same timestamp is both sent in its header and signed.
                conn.setRequestProperty("X-Signature", signer.sign("POST", timeStamp))
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            // Any status other than 200, including other 2xx codes, counts as not sent, so the row
            // is kept.
            val sent = conn.responseCode == HttpURLConnection.HTTP_OK
            conn.disconnect()
            sent
        } catch (e: Exception) {
            Logger.log("Sending to $path failed: $e")
            false
        }
    }
}
