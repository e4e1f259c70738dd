package com.dalverio.chalrm

/**
 * enum to track the alarm status - whether it's set or not or already too high
 */
enum class AlarmStatus {
    /**
     * Charging, below the user percentage, alarm armed.
     */
    SET,
    UNSET,
    /**
     * Charge reached the user percentage while charging.
     */
    ALREADY_TOO_HIGH
}
