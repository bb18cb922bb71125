package app.rosetta.tv.ui.home

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household0
import app.rosetta.tv.data.Kid
import app.rosetta.tv.data.NormRect
import app.rosetta.tv.data.Quest
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.theme.Rosetta

/**
 * One kid's pin over a room: a gently bobbing avatar, a badge when more
 * than one task waits there, and — when focused — a pulsing gold ring and
 * the quest's title underneath.
 */
@Composable
private fun RoomPin(
    kid: Kid,
    room: NormRect,
    dx: Float,
    index: Int,
    focused: Boolean,
    q: Quest,
    count: Int,
) {
    // Each pin bobs at its own pace so neighbours don't move in lockstep.
    val bob by rememberInfiniteTransition(label = "bob").animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(index * 230 + 1600), RepeatMode.Reverse), label = "b",
    )
    // Unlike bob, this one restarts each cycle rather than reversing, so the ring always grows
    // outward and fades, then jumps back.
    val ring by rememberInfiniteTransition(label = "ring").animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1600)), label = "r",
    )
    val pinSize = if (focused) 54.dp else 40.dp
    // dx is in normalized units and is added before scaling, so dx = 0.01 moves the pin 14.4 dp.
    // The -110 dp offset centers the 220 dp box on x, -70 dp lifts it above the room's center, and
    // bob raises it by up to 7 dp more.
    val x = room.cx + dx

    // Normalized room coordinates map onto a 1440x810 dp stage.
    Box(
        Modifier
            .offset((1440 * x).dp - 110.dp, (room.cy * 810).dp - 70.dp - (bob * 7).dp)
            .size(220.dp, 100.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        if (focused) {
            // The 90 dp canvas has its center 45 dp down. Shifting it up 18 dp puts that center 27
            // dp from the top, the middle of the 54 dp focused pin.
            Canvas(Modifier.size(90.dp).offset(y = -18.dp)) {
                // The radius grows from 27 dp, the pin's edge, to 49 dp, while alpha falls from
                // 0.8 to 0.
                drawCircle(
                    Rosetta.gold.copy(alpha = 0.8f * (1 - ring)),
                    radius = 27.dp.toPx() + ring * 22.dp.toPx(),
                    center = Offset(size.width / 2, size.height / 2),
                    style = Stroke(3.dp.toPx()),
                )
            }
        }
        // This is drawn after the canvas, so the avatar paints over the ring.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box {
                Box(
                    Modifier.size(pinSize)
                        .clip(CircleShape)
                        .border(3.dp, if (focused) Rosetta.gold else Color.White, CircleShape)
                ) {
                    AssetImage(Household0.avatar(kid.avatar), Modifier.fillMaxSize())
                }
                // A single task shows no badge.
                if (count > 1) {
                    Text(
                        count.toString(),
                        modifier = Modifier.align(Alignment.TopEnd)
                            .offset(6.dp, (-4).dp)
                            .clip(CircleShape)
                            .background(Rosetta.gold)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = Rosetta.night,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
            if (focused) {
                Text(
                    taskIcon(q) + " " + q.title,
                    modifier = Modifier.padding(top = 4.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Rosetta.gold)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    color = Rosetta.night,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}
