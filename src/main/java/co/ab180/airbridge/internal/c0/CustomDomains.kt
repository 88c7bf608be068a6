package co.ab180.airbridge.internal.c0

/** The app's own domains for its tracking links, as the config gives them. */
class CustomDomains(val domains: List<String>)
