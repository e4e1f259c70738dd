package com.dalverio.chalrm

/**
 * Whether we are notifying by notification or alarm.
 */
enum class NotifyType(val value: Int ) {
    Notification(0),
    Alarm(1);

    companion object {
        /**
         * Cached because values() allocates a new array on each call.
         */
        private val values = values()
        /**
         * Returns null for an unmatched value such as 5.
         */
        fun getByValue(value: Int) = values.firstOrNull {
            it.value == value
        }
    }
}
