/*
 * Declares the SDK's entry points: init, switching the SDK on or off, and starting or stopping
 * both kinds of tracking.
 */
package co.ab180.airbridge

import android.app.Application

interface AirbridgeInterface {
    fun init(application: Application, config: AirbridgeConfig)

    fun enableSDK()

    fun disableSDK()

    fun startTracking()

    fun stopTracking()

    fun startInAppPurchaseTracking()

    fun stopInAppPurchaseTracking()
}
