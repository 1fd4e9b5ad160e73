/*
 * Event names that SayKitTracker flags as priority, either by an exact match with priorityEvents
 * or by a priorityPrefixes prefix.
 */
package by.pellevan.internal

internal val priorityEvents = arrayOf(
    "app_start",
    "bonus_level_completed",
    "bonus_level_failed",
    "bonus_level_started",
    "crash_report",
    "iap_android",
    "interstitial_imp",
    "level_completed",
    "level_failed",
    "level_started",
    "rewarded_imp",
    "unity_engine",
)

internal val priorityPrefixes = arrayOf(
    "imp_",
    "ltv_",
)
