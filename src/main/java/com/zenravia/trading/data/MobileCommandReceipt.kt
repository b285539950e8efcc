/*
 * Holds the nonce and message returned for a mobile command.
 */
package com.zenravia.trading.data

data class MobileCommandReceipt(val nonce: Long, val message: String)
