package analytics

/**
 * The Flutter bridge's name for [pulu.provider.SdkBridge] (login, logout, trackEvent).
 */
typealias AnalyticsTracker = pulu.provider.SdkBridge
