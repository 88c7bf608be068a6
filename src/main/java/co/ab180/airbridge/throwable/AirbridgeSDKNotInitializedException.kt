package co.ab180.airbridge.throwable

/** Thrown by every public call made before Airbridge.init. */
class AirbridgeSDKNotInitializedException : IllegalStateException("Airbridge SDK is not initialized: call Airbridge.init first")
