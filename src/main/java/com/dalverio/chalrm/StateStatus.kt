package com.dalverio.chalrm

/* enum to track the charge state - whether we're charging at all,
   not charging at all, or exceeding our level
 */
enum class StateStatus {
    CHARGING,
    NOT_CHARGING,
    /**
     * Charging with the level at or above the configured percentage.
     */
    EXCEEDED,
}
