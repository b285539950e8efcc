/*
 * Relative paths for the KSL script endpoints, all under api/zenravia-script, one constant per
 * operation.
 */
package com.zenravia.trading.data

/** KSL script endpoints. */
object ScriptRoutes {
    const val DRAFT = "api/zenravia-script/draft"
    const val VALIDATE = "api/zenravia-script/validate"
    const val VERSIONS = "api/zenravia-script/versions"
    const val ACTIVATE = "api/zenravia-script/activate"
    const val STOP = "api/zenravia-script/stop"
    const val CURRENT = "api/zenravia-script/current"
}
