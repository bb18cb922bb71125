package app.rosetta.tv.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household
import app.rosetta.tv.data.Parent
import app.rosetta.tv.ui.common.AssetImage
import app.rosetta.tv.ui.kit.FocusCard
import app.rosetta.tv.ui.theme.Rosetta

@Composable
private fun ParentsButton(parents: List<Parent>, onClick: () -> Unit) {
    FocusCard(onClick = onClick, radius = 40.dp, borderColor = Rosetta.sky) {
        Row(Modifier.padding(start = 6.dp, top = 6.dp, end = 16.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Overlapping parent avatars.
            parents.forEachIndexed { i, p ->
                AssetImage(
                    Household.avatar(p.avatar),
                    modifier = Modifier
                        .offset(x = (-12 * i).dp)
                        .size(48.dp)
                        .clip(CircleShape)
                        .border(2.dp, Rosetta.sky, CircleShape),
                )
            }
            // Offset only moves drawing, so the Row still reserves each avatar's full 48dp.
            // Shifting by the last avatar's offset plus 8dp keeps the text 8dp past the overlap.
            // With three parents the avatars sit at 0, -12 and -24dp, and the text at -16dp. With
            // none, this comes to +20dp.
            Column(Modifier.offset(x = (-12 * (parents.size - 1) + 8).dp)) {
                Text("Parents", color = Rosetta.cream, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Text("📱 open on your phone", color = Rosetta.sky, fontSize = 12.sp)
            }
        }
    }
}
