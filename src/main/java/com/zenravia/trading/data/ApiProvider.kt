/*
 * Holds one lazily built ApiServices per process.
 */
package com.zenravia.trading.data

import android.content.Context

object ApiProvider {
    @Volatile
    private var instance: ApiServices? = null

    internal fun get(context: Context): ApiServices {
        // The second null check inside the lock stops two threads building twice.
        return instance ?: synchronized(this) {
            instance ?: ApiServices.create(context.applicationContext).also { instance = it }
        }
    }
}
