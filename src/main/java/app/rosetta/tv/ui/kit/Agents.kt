/*
 * Draws the agent side of the TV UI in Compose. color() and glyph() give each Agent a theme color
 * and a symbol, and both AgentGraph and AgentFeed use them so an agent looks the same everywhere.
 * AgentGraph lays out a hub-and-spoke diagram from fractional positions: a Canvas draws the spokes
 * first, and the node columns are placed on top at the same fractions. Callers pass the active and
 * done sets, which drive the animated dashes, the pulsing and the dimming. AgentFeed shows the
 * tail of an event list, one row per event, with an optional ConfidenceBar.
 */
package app.rosetta.tv.ui.kit

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Agent
import app.rosetta.tv.data.AgentEvent
import app.rosetta.tv.ui.theme.Rosetta

/**
 * The when has no else branch, so adding an Agent case without a color here stops compilation.
 */
fun Agent.color(): Color =
    when (this) {
        Agent.QuestMaster -> Rosetta.gold
        Agent.Scout -> Rosetta.sky
        Agent.Coach -> Rosetta.lime
        Agent.Judge -> Rosetta.violet
        Agent.Router -> Rosetta.ember
        Agent.Keeper -> Rosetta.rose
        Agent.Tutor -> Rosetta.moss
    }

/**
 * Each glyph is drawn inside the node circle in AgentGraph, and the same exhaustive when applies.
 */
fun Agent.glyph(): String =
    when (this) {
        Agent.QuestMaster -> "✦"
        Agent.Scout -> "◎"
        Agent.Coach -> "➜"
        Agent.Judge -> "⚖"
        Agent.Router -> "⇄"
        Agent.Keeper -> "❝"
        Agent.Tutor -> "✎"
    }

/** Animated node graph of the agents, with QuestMaster as the hub. */
@Composable
fun AgentGraph(active: Set<Agent>, done: Set<Agent>, modifier: Modifier = Modifier) {
    // Runs from 0 to 40 over 700 ms at a constant rate and then restarts; the negated value is
    // used as the dash phase so the dashes on live spokes move.
    val spin by rememberInfiniteTransition(label = "dash").animateFloat(
        0f, 40f, infiniteRepeatable(tween(700, easing = LinearEasing)), label = "d",
    )
    // Swings between 0.85 and 1.12 and back, 650 ms each way; it scales only the circles of live
    // agents.
    val pulse by rememberInfiniteTransition(label = "np").animateFloat(
        0.85f, 1.12f, infiniteRepeatable(tween(650), RepeatMode.Reverse), label = "p",
    )

    // Positions are fractions of the box, not dp; QuestMaster sits at the top center and the other
    // six share a row at 72% height. At 1000 px wide, Scout's point is x = 80 px.
    val pos = mapOf(
        Agent.QuestMaster to Offset(0.5f, 0.20f),
        Agent.Scout to Offset(0.08f, 0.72f),
        Agent.Tutor to Offset(0.245f, 0.72f),
        Agent.Coach to Offset(0.410f, 0.72f),
        Agent.Judge to Offset(0.585f, 0.72f),
        Agent.Router to Offset(0.750f, 0.72f),
        Agent.Keeper to Offset(0.920f, 0.72f),
    )

    BoxWithConstraints(modifier = modifier) {
        val w = maxWidth
        val h = maxHeight

        // Emitted before the node columns, so the spokes are painted underneath the circles.
        Canvas(Modifier.matchParentSize()) {
            val hub = pos.getValue(Agent.QuestMaster).let { Offset(it.x * size.width, it.y * size.height) }
            for ((agent, frac) in pos) {
                if (agent == Agent.QuestMaster) continue
                val end = Offset(frac.x * size.width, frac.y * size.height)
                val live = agent in active
                // This alpha is used only when the agent is not live, so active takes precedence
                // over done.
                val dimmed = if (agent in done) 0.32f else 0.12f
                val base = if (live) agent.color() else Color.White.copy(alpha = dimmed)
                val stroke = if (live) 3.dp else 1.5.dp
                drawLine(
                    color = base,
                    start = hub,
                    end = end,
                    strokeWidth = stroke.toPx(),
                    pathEffect = if (live) PathEffect.dashPathEffect(floatArrayOf(14f, 10f), -spin) else null,
                )
            }
        }

        for ((agent, frac) in pos) {
            val live = agent in active
            val isDone = agent in done
            // The hub node is drawn larger than the others, and the same size sets the vertical
            // offset below.
            val node = if (agent == Agent.QuestMaster) 50.dp else 40.dp
            Column(
                modifier = Modifier
                    .offset(x = w * frac.x - 36.dp, y = h * frac.y - node / 2)
                    .width(72.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(node)
                        .graphicsLayer {
                            val k = if (live) pulse else 1f
                            scaleX = k
                            scaleY = k
                        }
                        .clip(CircleShape)
                        .background(
                            if (live) agent.color()
                            else if (isDone) agent.color().copy(alpha = 0.22f)
                            else Color(0xFF16203D),
                        )
                        .border(2.dp, agent.color().copy(alpha = if (live || isDone) 1f else 0.35f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        agent.glyph(),
                        color = if (live) Rosetta.night else agent.color(),
                        fontSize = if (agent == Agent.QuestMaster) 22.sp else 17.sp,
                    )
                }
                Text(
                    agent.label,
                    color = if (live) agent.color() else Rosetta.cream,
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp),
                    maxLines = 1,
                )
            }
        }
    }
}

/** Feed of the most recent agent events, with confidence where given. */
@Composable
fun AgentFeed(events: List<AgentEvent>, modifier: Modifier = Modifier, max: Int = 5) {
    // takeLast keeps the last max entries, so with an oldest-first list these are the newest
    // events. A shorter list is shown whole, max 0 shows nothing, and a negative max makes
    // takeLast throw.
    val shown = events.takeLast(max)
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        shown.forEach { e ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(e.agent.color()))
                Spacer(Modifier.width(8.dp))
                Text(
                    e.agent.label,
                    color = e.agent.color(),
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp),
                    modifier = Modifier.width(66.dp),
                    maxLines = 1,
                )
                Text(
                    e.message,
                    color = Rosetta.cream,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, lineHeight = 17.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Events without a confidence get no bar and no spacer.
                e.confidence?.let { c ->
                    Spacer(Modifier.width(8.dp))
                    ConfidenceBar(c, Modifier.width(46.dp))
                }
            }
        }
    }
}

/**
 * Draws value as a filled share of a rounded track plus a whole-number percent. The track takes
 * the width left after the spacer and the text.
 */
@Composable
fun ConfidenceBar(value: Float, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(50)).background(Color(0x33FFFFFF)),
        ) {
            Box(
                Modifier
                    .fillMaxWidth(value)
                    .height(5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (value >= 0.75f) Rosetta.lime else Rosetta.ember),
            )
        }
        Spacer(Modifier.width(4.dp))
        // toInt truncates, so 0.756 shows 75 and 0.749 shows 74; the color switches at 0.75, which
        // shows 75.
        Text("${(value * 100).toInt()}", color = Rosetta.mist, style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp))
    }
}
