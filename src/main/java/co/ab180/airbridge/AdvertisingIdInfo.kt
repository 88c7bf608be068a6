/*
 * Holds a nullable advertising ID together with its limit-ad-tracking flag.
 */
package co.ab180.airbridge

internal data class AdvertisingIdInfo constructor(val id: String?, val limitAdTrackingEnabled: Boolean)
