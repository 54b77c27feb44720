package com.mirotro.taxcalc.tax

/** 台账条目的同步状态。 */
enum class SyncState {
    /** 尚未同步 */
    PENDING,
    /** 已同步 */
    SYNCED
}
