package com.zenravia.trading.data

import org.json.JSONObject

// Holds one of the client's request slots for the duration of the call.
internal suspend fun ApiHttpClient.requestResult(
    path: String,
    normalizedMethod: String,
    body: JSONObject?
): JSONObject {
    // The acquire sits outside try, so a wait that is cancelled or fails never releases a slot it
    // did not get.
    requestSlots.acquire()
    try {
        return executeJsonRequest(path, normalizedMethod, body)
    } finally {
        requestSlots.release()
    }
}
