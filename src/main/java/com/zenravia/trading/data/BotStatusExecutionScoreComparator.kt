/*
 * Sorts JSON nodes by a score from the supplied function, highest score first. Equal scores
 * compare as 0.
 */
package com.zenravia.trading.data

private class BotStatusExecutionScoreComparator<T>(
    private val executionScore: (JsonNode) -> Int,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val sa = executionScore(a as JsonNode)
        val sb = executionScore(b as JsonNode)
        return compareValues(sb, sa)
    }
}
