/*
 * Suspends until the telephony manager delivers a fresh cell-info snapshot and returns it as a
 * list; an error callback or an exception while requesting falls back to allCellInfo, or to an
 * empty list if that call fails or returns null.
 */
package com.example.data.telemetry

import android.annotation.SuppressLint
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@SuppressLint("MissingPermission")
internal suspend fun CellTelemetryReader.requestFreshCellInfo(
    manager: TelephonyManager
): List<CellInfo> = suspendCancellableCoroutine { continuation ->
    try {
        // Callbacks run on the main executor and resume the suspended caller from there.
        manager.requestCellInfoUpdate(context.mainExecutor, object : TelephonyManager.CellInfoCallback() {
            override fun onCellInfo(cellInfo: MutableList<CellInfo>) {
                // The isActive check avoids resuming after cancellation or resuming a second time,
                // which would throw.
                if (continuation.isActive) {
                    continuation.resume(cellInfo.toList())
                }
            }

            override fun onError(errorCode: Int, detail: Throwable?) {
                if (continuation.isActive) {
                    val fallbackList = runCatching { manager.allCellInfo }.getOrNull() ?: emptyList()
                    continuation.resume(fallbackList)
                }
            }
        })
    } catch (e: Throwable) {
        if (continuation.isActive) {
            val fallbackList = runCatching { manager.allCellInfo }.getOrNull() ?: emptyList()
            continuation.resume(fallbackList)
        }
    }
}
