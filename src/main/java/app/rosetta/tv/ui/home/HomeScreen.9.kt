package app.rosetta.tv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.rosetta.tv.data.Quest
import app.rosetta.tv.data.QuestStage

private fun portalProgress(progress: State<Float>) = progress.value
private fun portalSpin(spin: State<Float>) = spin.value
private fun portalGlow(glow: State<Float>) = glow.value
private fun portalUnlocked(wasUnlocked: MutableState<Boolean>) = wasUnlocked.value
private fun setPortalUnlocked(wasUnlocked: MutableState<Boolean>, value: Boolean) { wasUnlocked.value = value }

/** Paints the portal's progress ring: a faint full track with the accent-coloured
 *  arc on top, its sweep following the progress. */
private fun DrawScope.drawPortalRing(accent: Color, progress: State<Float>) {
    val stroke = 9.dp.toPx()
    // Insetting by half the stroke keeps the ring inside the canvas. With an 18 px stroke on a 100
    // px canvas, the arc box is 82 px starting at 9 px, so the stroke's outer edge touches 0 and
    // 100.
    val pad = stroke / 2f
    val w = size.width - stroke
    val h = size.height - stroke
    // The unlit track first, so the part still to come reads as present but faint.
    drawArc(
        color = Color(0x22FFFFFF), startAngle = 0f, sweepAngle = 360f,
        useCenter = false, topLeft = Offset(pad, pad), size = Size(w, h),
        style = Stroke(width = stroke),
    )
    // The filled part, drawn from the top and filling clockwise.
    drawArc(
        color = accent, startAngle = -90f, sweepAngle = portalProgress(progress) * 360f,
        useCenter = false, topLeft = Offset(pad, pad), size = Size(w, h),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
}

/** The quest's own icon if it has one, otherwise one picked by its kind or room. */
private fun taskIcon(q: Quest): String = when {
    // The order matters. A non-blank icon of its own always wins, and a quest flagged both study
    // and habit gets the study icon.
    q.icon.isNotBlank() -> q.icon
    q.isStudy -> "✏️"
    q.isHabit -> "⭐"
    q.roomId == "kitchen" -> "🍽️"
    q.roomId == "balcony" -> "🪴"
    else -> "🧸"
}
/**
 * Study is tested before habit here too, so the label agrees with taskIcon.
 */
private fun kindLabel(q: Quest) = if (q.isStudy) "homework" else if (q.isHabit) "daily" else "tidy-up"
// Short status text for the quest's current stage.
private fun status(q: Quest): String = when (q.stage) {
    QuestStage.AwaitingBefore -> "📷 Waiting for photo"
    QuestStage.Scanning, QuestStage.Verifying -> "✦ Checking…"
    // Only a quest with needsParent shows the grown-up wait. Others read the same as scanning.
    QuestStage.Checking -> if (q.needsParent) "Waiting for a grown-up" else "✦ Checking…"
    QuestStage.Found, QuestStage.AwaitingAfter -> "${q.found} to put away"
    QuestStage.Partial -> "${q.home} of ${q.found} put away"
    QuestStage.Ready -> when {
        // A habit names how it is proven.
        q.isHabit && q.proof == "voice" -> "🎙 Voice note"
        q.isHabit && q.proof == "note"  -> "✍️ Write a note"
        q.isHabit && q.proof == "none"  -> "✓ Tick on phone"
        else -> "📷 Needs a photo"
    }
    // With no homework this reads "Marked 0 of 0".
    QuestStage.Checked -> "Marked ${q.homework?.right ?: 0} of ${q.homework?.items?.size ?: 0}"
    QuestStage.Practising -> "Practice ${q.answers.size} of ${q.practice.size}"
    QuestStage.Done -> "Done"
}

/** Whole amounts without decimals, others with two decimals. */
fun money(v: Double): String = if (v % 1.0 == 0.0) "%.0f".format(v) else "%.2f".format(v)
