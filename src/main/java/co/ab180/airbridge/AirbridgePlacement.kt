/*
 * Reports placement clicks and impressions and, for a click, opens the link. Both reports are
 * posted through EventSender as Scheduler tasks, so the methods do not send in the caller's code
 * path. click then tries to open the link at once and tells the optional callback whether an
 * activity took it.
 */
package co.ab180.airbridge

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.internal.SdkState
import co.ab180.airbridge.internal.c0.EventSender
import co.ab180.airbridge.internal.c0.Scheduler
import co.ab180.airbridge.internal.d0.b.SdkInfoStore
import co.ab180.airbridge.internal.data.user.UserRepository
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * A tracking link placed in the app: click reports the click and opens the link, impression
 * reports that it was shown.
 */
class AirbridgePlacement(
    private val context: Context,
    private val airbridgeConfig: AirbridgeConfig,
    private val timeTokenStore: SdkInfoStore,
    private val userInfoStore: UserRepository,
    private val deviceInfoManager: SdkState,
    private val stateManager: SdkState
) : KoinComponent {
    fun click(uriString: String, isFirstSession: Boolean, callback: AirbridgeCallback<Boolean>?) {
        // The report is queued before the link is opened, so the click is reported even when no
        // app can open the link.
        report("/placement/click", uriString, isFirstSession)
        // NEW_TASK is needed because the context may not be an activity, and Android requires the
        // flag to start an activity from a non-activity context.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // resolveActivity returning null gives false without trying to start anything; an
        // ActivityNotFoundException also ends as false.
        val opened = intent.resolveActivity(context.packageManager) != null && try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
        // The callback gets true only when startActivity returned normally.
        callback?.onSuccess(opened)
    }

    fun impression(uriString: String, isFirstSession: Boolean) = report("/placement/impression", uriString, isFirstSession)

    private fun report(path: String, uriString: String, isFirstSession: Boolean) {
        val sender = get<EventSender>()
        get<Scheduler>().execute {
            sender.send(path, JSONObject().put("link", uriString).put("isFirstSession", isFirstSession))
        }
    }
}
