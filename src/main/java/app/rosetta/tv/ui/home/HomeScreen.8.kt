package app.rosetta.tv.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.QuestStage
import app.rosetta.tv.data.TvTime
import app.rosetta.tv.ui.kit.ButtonTone
import app.rosetta.tv.ui.kit.Model3D
import app.rosetta.tv.ui.kit.RosettaButton
import app.rosetta.tv.ui.kit.Sfx
import app.rosetta.tv.ui.theme.Rosetta

@Composable
private fun TvPortal(h: Household, onRequest: () -> Unit, onWatch: (WatchApp) -> Unit, onFocus: () -> Unit) {
    // When the household is not live, the card state is rebuilt from the must-do quests alone. For
    // example, with 3 must-dos and 2 done this gives TvTime(3, 2, false, false, …) and one waiting
    // line of the form "kid name: quest title".
    val tv = if (h.live) h.tvTime else {
        val mustDo = h.quests.filter { it.mustDo }
        val allDone = mustDo.all { it.stage == QuestStage.Done }
        TvTime(mustDo.size, mustDo.count { it.stage == QuestStage.Done }, allDone, allDone,
            waitingOn = mustDo.filter { it.stage != QuestStage.Done }.map { "${h.kid(it.kidId).name}: ${it.title}" })
    }
    // With no must-dos the ring reads full, which also avoids the 0/0 division that would produce
    // NaN. For example, 2 of 5 done animates the ring to 0.4 over 900 ms.
    val progress by animateFloatAsState(
        if (tv.mustDo == 0) 1f else tv.done.toFloat() / tv.mustDo.toFloat(),
        animationSpec = tween(900), label = "tv",
    )
    val portal = rememberInfiniteTransition(label = "portal")
    // One full linear turn every nine seconds.
    val spin by portal.animateFloat(0f, 360f, infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "s")
    // Glow that breathes between half and full strength.
    val pulse = rememberInfiniteTransition(label = "pg")
    val glow by pulse.animateFloat(0.5f, 1f, infiniteRepeatable(tween(1300), RepeatMode.Reverse), label = "g")

    val accent = if (tv.unlocked) Rosetta.moss else Rosetta.gold

    // It was locked, and now it isn't: punch the card and play the chime once.
    val pop = remember { Animatable(1f) }
    // This starts from the current value so a card that is already unlocked on first composition
    // does not pop or chime.
    var wasUnlocked by remember { mutableStateOf(tv.unlocked) }
    // The effect reruns only when the unlock state flips. It records the new state afterwards, so
    // only a locked-to-unlocked change plays the effect.
    LaunchedEffect(tv.unlocked) {
        if (tv.unlocked && !wasUnlocked) {
            Sfx.play(4)
            // Starting at 1.12 and springing back with damping 0.5 makes the card overshoot past 1
            // before it settles.
            pop.snapTo(1.12f); pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
        }
        wasUnlocked = tv.unlocked
    }

    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.verticalGradient(listOf(Color(0xE81A2547), Color(0xF00C1328))))
            // The border brightens and dims with the glow.
            .border(2.dp, Brush.verticalGradient(listOf(accent.copy(alpha = glow * 0.8f), Color.White.copy(alpha = 0.05f))), RoundedCornerShape(26.dp))
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(104.dp), contentAlignment = Alignment.Center) {
                // A soft sweep arc in the accent that spins around the dial.
                Canvas(Modifier.fillMaxSize().graphicsLayer { rotationZ = spin }) {
                    val s = 10.dp.toPx()
                    val arc = Brush.sweepGradient(listOf(accent.copy(alpha = 0f), accent.copy(alpha = 0.5f), accent.copy(alpha = 0f)))
                    drawArc(arc, 0f, 360f, useCenter = false, topLeft = Offset(s, s), size = Size(size.width - s * 2, size.height - s * 2), style = Stroke(2.2f * s))
                }
                // This canvas is separate from the spinning one so the progress ring stays
                // anchored at the top.
                Canvas(Modifier.fillMaxSize()) { drawProgressRing(accent, progress) }
                // Key the model to the unlock state: the locked padlock and the open tv are different models.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    key(tv.unlocked) {
                        Model3D(if (tv.unlocked) "models/tv.glb" else "models/padlock.glb", Modifier.size(62.dp), 1.8f, if (tv.unlocked) 90f else 35f, 6f)
                    }
                    // With zero must-dos there is nothing to count, so the dial shows "free".
                    if (!tv.unlocked) Text(if (tv.mustDo == 0) "free" else "${tv.done}/${tv.mustDo}", color = Rosetta.cream, fontSize = 15.sp, fontWeight = FontWeight.Black)
                }
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text("\uD83D\uDCFA TV TIME", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                Text(
                    when {
                        tv.unlocked -> "${tv.minutesLeft} min earned!"
                        tv.allDone && tv.requested -> "Asked Mom & Dad"
                        tv.allDone -> "All done!"
                        else -> "${tv.mustDo - tv.done} must-do to go"
                    },
                    color = Rosetta.cream, fontSize = 25.sp, fontFamily = FontFamily.Serif, lineHeight = 29.sp,
                )
                Text(
                    when {
                        // This branch only matches when the card was unlocked before every must-do
                        // was finished, so it has to be checked before the general unlocked case.
                        tv.unlocked && tv.granted && !tv.allDone -> "Mom & Dad unlocked it. Pick a show!"
                        tv.unlocked -> "Pick something to watch."
                        tv.allDone && tv.requested -> "Waiting for a yes on their phone."
                        tv.allDone -> "Ask a grown-up to say OK."
                        else -> "Then ${tv.tvMinutes} minutes of TV unlock."
                    },
                    color = Rosetta.mist, fontSize = 14.sp,
                )
            }
        }
        // Until everything is done, list the first few must-dos still open.
        if (!tv.allDone && tv.waitingOn.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // Only three rows are shown. For example, 5 open must-dos give three rows followed by
            // "and 2 more".
            tv.waitingOn.take(3).forEach { name ->
                Text(
                    "•  $name",
                    color = Rosetta.cream,
                    fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            if (tv.waitingOn.size > 3) {
                Text("•  and ${tv.waitingOn.size - 3} more", color = Rosetta.mist, fontSize = 14.sp)
            }
        }
        if (tv.unlocked) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (app in WatchApp.entries) {
                    RosettaButton(app.label, { onWatch(app) }, icon = app.icon, tone = ButtonTone.Lime)
                }
            }
        } else if (tv.allDone && !tv.requested) {
            Spacer(Modifier.height(10.dp))
            RosettaButton("Ask Mom & Dad for TV", onRequest, icon = "\uD83D\uDCFA", tone = ButtonTone.Gold)
        }
    }
}

// Draws the faint full track and the earned arc starting from the top.
private fun DrawScope.drawProgressRing(color: Color, progress: Float) {
    // Each arc is inset by s, and its stroke of width s is centred on the path.
    val s = 10.dp.toPx()
    val arc = Size(size.width - s * 2, size.height - s * 2)
    drawArc(color.copy(alpha = 0.18f), 0f, 360f, useCenter = false, topLeft = Offset(s, s), size = arc, style = Stroke(s))
    // Below 1% only the faint track is drawn.
    if (progress > 0.01f) {
        drawArc(
            Brush.sweepGradient(listOf(color.copy(alpha = 0.5f), color, Color.White, color)),
            startAngle = -90f, sweepAngle = 360f * progress, useCenter = false,
            topLeft = Offset(s, s), size = arc, style = Stroke(s),
        )
    }
}
