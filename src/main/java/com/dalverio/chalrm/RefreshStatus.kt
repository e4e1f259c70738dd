package com.dalverio.chalrm

/**
 * Interface for refreshing the displayed status.
 */
interface RefreshStatus {
    /**
     * Called by ChargingReceiver with the charging flag and the resulting alarm status.
     */
    fun refresh(charging: Boolean, status: AlarmStatus)

    fun refresh(notifyType: NotifyType?)
}
