package app.rosetta.tv.ui.study

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import app.rosetta.tv.data.Question
import app.rosetta.tv.ui.theme.Rosetta

// A choice can only be picked while the question is still unanswered.
private fun pickIfUnanswered(answered: Int?, onPick: (Int) -> Unit, i: Int) {
    if (answered == null) onPick(i)
}

@Composable
private fun BoxScope.choiceContent(
    tint: Color?,
    question: Question,
    i: Int,
) {
        // A null tint leaves the row transparent. Otherwise the row shows the tint at 22% alpha
        // and the badge below shows it at full strength.
        Row(
            Modifier
                .fillMaxSize()
                .background(tint?.copy(alpha = 0.22f) ?: Color.Transparent)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(tint ?: Color.White.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // Letter labels come from a four-letter string, so i must be 0 to 3. A fifth
                // choice would throw StringIndexOutOfBoundsException rather than get a letter.
                Text(
                    "ABCD"[i].toString(),
                    color = if (tint != null) Rosetta.night else Rosetta.mist,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.width(14.dp))
            Text(question.choices[i], color = Rosetta.cream, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
}

@Composable
private fun AnimatedVisibilityScope.explanationContent(
    answered: Int?,
    question: Question,
) {
        // An unanswered question (null) never counts as right, so this text falls back to
        // "Nearly." with the cream colour.
        val right = answered != null && answered == question.answer
        Text(
            (if (right) "Yes! " else "Nearly. ") + question.why,
            color = if (right) Rosetta.lime else Rosetta.cream,
            fontSize = 16.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x661A2547))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
}
