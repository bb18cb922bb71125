package app.rosetta.tv.ui.home

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Household0
import app.rosetta.tv.ui.common.AssetImage

/** Round portraits of discovered residents, bobbing at their spots on the 1440x810 map. */
@Composable private fun Residents(h: Household) {
    // Only characters with a residence pass, so the getValue lookup below cannot throw.
    val found = h.codex.filter { it.discovered && Household0.residence.containsKey(it.character) }
    // Returns before the transition exists, so no animation runs when nobody is found.
    if (found.isEmpty()) return
    val tr = rememberInfiniteTransition(label = "res")
    // Runs 0 to 1 over 1400 ms, then back, for a 2800 ms cycle.
    val bob by tr.animateFloat(0f, 1f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "b")
    found.forEachIndexed { i, c ->
        val r = Household0.residence.getValue(c.character)
        // Neighbouring portraits bob in opposite phase.
        val phase = if (i % 2 == 0) bob else 1 - bob
        // Residence edges are fractions of the map, so r.l = 0.25 places the portrait 360dp from
        // the left. Width alone sets the size, which keeps it square for the circle clip, and the
        // portrait lifts up to 4dp at the peak of its bob.
        AssetImage(Household0.thing(c.character), Modifier
            .offset(
                ((r.l * 1440).dp),
                ((r.t * 810).dp - (4 * phase).dp)
            )
            .size(((r.r - r.l) * 1440).dp)
            .clip(CircleShape)
            .border(2.dp, Color.White.copy(alpha = .85f), CircleShape)
        )
    }
}
