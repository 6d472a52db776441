/*
 * Runs an Alipay order string through the SDK's payV2 off the main thread and maps the returned
 * resultStatus code onto four app-level outcomes.
 */
package com.sollelix.xiaozhi

import android.app.Activity
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通过官方 [PayTask] 调用 `payV2`，在 IO 线程执行阻塞调用。
 */
object AlipayBridge {

    suspend fun pay(activity: Activity, orderString: String): AlipaySdkOutcome = withContext(Dispatchers.IO) {
        val task = PayTask(activity)
        val map = task.payV2(orderString, true)
        // Any status not listed, including a missing key, becomes FAILED.
        when (map["resultStatus"]) {
            "9000" -> AlipaySdkOutcome.COMPLETED
            "8000", "6004" -> AlipaySdkOutcome.PROCESSING
            "6001" -> AlipaySdkOutcome.CANCELLED
            else -> AlipaySdkOutcome.FAILED
        }
    }
}
