/*
 * Declares three fixed constants, Shield, Bolt and Lock, with no data.
 */
package com.zenravia.trading.ui

enum class SecurityIcon {
    Shield,
    Bolt,
    Lock
}
