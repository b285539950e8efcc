/*
 * Declares three fixed constants, Email, Lock and Person, carrying no data.
 */
package com.zenravia.trading.ui

enum class AuthFieldIcon {
    Email,
    Lock,
    Person
}
