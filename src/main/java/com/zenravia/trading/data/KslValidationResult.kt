/*
 * Result of validating a script: a validity flag, the formatted source and its diagnostics.
 */
package com.zenravia.trading.data

data class KslValidationResult(
    val valid: Boolean,
    val formattedSource: String,
    val diagnostics: List<KslDiagnostic>,
)
