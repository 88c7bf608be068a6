package co.ab180.airbridge.internal

import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.AirbridgeCallback

/** Hands the app the deep link that an intent carries. */
class DeeplinkHandler {
    /**
     * An intent without data calls nothing; the callback never learns that there was no link.
     */
    fun handle(intent: Intent, callback: AirbridgeCallback<Uri>) {
        intent.data?.let { callback.onSuccess(it) }
    }
}
