/*
 * Orders history rows newest first by comparing b's atMs against a's.
 */
package app.rosetta.tv.ui.growth

import app.rosetta.tv.data.HistoryRow

class HistoryRowByAtMsDescending : Comparator<HistoryRow> {
    override fun compare(a: HistoryRow, b: HistoryRow): Int = b.atMs.compareTo(a.atMs)
}
