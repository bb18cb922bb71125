package app.rosetta.tv.ui.growth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import app.rosetta.tv.data.Household0
import app.rosetta.tv.data.Kid
import app.rosetta.tv.ui.kit.AvatarRing
import app.rosetta.tv.ui.kit.Glass
import app.rosetta.tv.ui.theme.Rosetta
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

// The 14 days ending on [today] (or on the current date if it is blank or unparsable), as yyyy-MM-dd in IST.
private fun lastDays(today: String): List<String> {
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // Formatter and calendar share one zone, so a parsed day is not shifted across midnight before
    // the arithmetic.
    f.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
    val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
    // An unparsable or blank value is swallowed here, and the calendar stays on the current IST
    // date.
    runCatching { if (today.isNotBlank()) cal.time = f.parse(today)!! }
    // Stepping back 13 days first makes the 14th entry land on the end day itself.
    cal.add(Calendar.DAY_OF_YEAR, -13)
    // Each day is formatted before advancing; calendar arithmetic carries month and year
    // rollovers.
    return List(14) { f.format(cal.time).also { cal.add(Calendar.DAY_OF_YEAR, 1) } }
}

/**
 * Any parse failure yields an empty label, not an exception.
 */
private fun weekday(day: String): String = runCatching {
    val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)!!
    SimpleDateFormat("EEEEE", Locale.US).format(d)
}.getOrDefault("")

// ── composables ─────────────────────────────────────────────────────────

@Composable
private fun Hero(kid: Kid, modifier: Modifier) {
    Glass(modifier = modifier, fill = Rosetta.gold.copy(alpha = 0.4f)) {
        Row(Modifier.fillMaxSize().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            AvatarRing(Household0.avatar(kid.avatar), kid.levelProgress, size = 104.dp, level = kid.level)
            Spacer(Modifier.width(16.dp))
            Column {
                Text("${kid.name}", color = Rosetta.cream, style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold))
                // A grade already starting with "Grade" is not prefixed again; a blank grade shows
                // the title alone.
                Text("${kid.title}" + if (kid.grade.isBlank()) "" else if (kid.grade.startsWith("Grade")) " · ${kid.grade}" else " · Grade ${kid.grade}",
                    color = Rosetta.mist, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Text("Level ${kid.level} · ${kid.xp} of ${kid.xpForNext} XP", color = Rosetta.lime, fontSize = 13.sp)
                // A streak of 1 reads "day"; zero or below shows the no-streak text.
                Text(if (kid.streak > 0) "🔥 ${kid.streak} ${if (kid.streak == 1) "day" else "days"} in a row" else "No streak yet",
                    color = if (kid.streak > 0) Rosetta.ember else Rosetta.mist, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
        }
    }
}
