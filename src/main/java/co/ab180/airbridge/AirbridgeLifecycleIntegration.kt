package co.ab180.airbridge

/** The app's own hook into the SDK's lifecycle handling, handed in through AirbridgeConfig. */
interface AirbridgeLifecycleIntegration
